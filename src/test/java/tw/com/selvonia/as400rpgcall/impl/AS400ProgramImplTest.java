/*
 * Checks the one-line field summaries that AS400ProgramImpl builds from RPG and PCML fields. Each
 * field prints as name=value plus a comma, with no index, type or usage, and the whole result is
 * cut at 1024 characters.
 */
package tw.com.selvonia.as400rpgcall.impl;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import tw.com.selvonia.as400rpgcall.impl.pcml.PcmlConsts;
import tw.com.selvonia.as400rpgcall.impl.pcml.PcmlField;
import tw.com.selvonia.as400rpgcall.impl.rpg.RpgField;

public class AS400ProgramImplTest {

	/**
	 * Overrides convert, callProgram and revert with no-ops, so the base class can be created and
	 * only its summary methods are exercised.
	 */
	private static class Summary extends AS400ProgramImpl {
		@Override
		public void convert(Object bean) {
		}

		@Override
		public boolean callProgram() {
			return true;
		}

		@Override
		public void revert(Object bean) {
		}
	}

	@Test
	public void fieldSummariesListNameValuePairsCutAt1024() {
		Summary summary = new Summary();
		assertEquals("item=A,price=1.50,", summary.rpgFieldsToString(Arrays.<RpgField<?>>asList(
				new RpgField<String>("item", "A", 1), new RpgField<BigDecimal>("price", new BigDecimal("1.50"), 3, 2))));
		assertEquals("P.a=x,P.b=7,", summary.pcmlFieldsToString(Arrays.asList(
				new PcmlField("P.a", "x", -1, PcmlConsts.DATATYPE_CHAR, PcmlConsts.USAGE_INPUT),
				new PcmlField("P.b", 7, 0, PcmlConsts.DATATYPE_INT, PcmlConsts.USAGE_OUTPUT))));

		List<RpgField<?>> rpgFields = new ArrayList<RpgField<?>>();
		List<PcmlField> pcmlFields = new ArrayList<PcmlField>();
		StringBuilder expected = new StringBuilder();
		// 200 entries of 9 characters make 1800. The cut at 1024 keeps 113 full entries (1017
		// characters) plus f=12345, the first 7 characters of the next entry.
		for (int i = 0; i < 200; i++) {
			rpgFields.add(new RpgField<String>("f", "123456", 6));
			pcmlFields.add(new PcmlField("f", "123456", i, PcmlConsts.DATATYPE_CHAR, PcmlConsts.USAGE_INPUT));
			expected.append("f=123456,");
		}
		assertEquals(expected.substring(0, 1024), summary.rpgFieldsToString(rpgFields));
		assertEquals(expected.substring(0, 1024), summary.pcmlFieldsToString(pcmlFields));
	}

}
