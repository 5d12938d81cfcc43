/*
 * Tests RpgProgramImpl against TESTLIB/QUOTE on StandInHost. The cases are a round trip of text,
 * zoned and packed values, a failed call whose host message is kept, and a second convert that
 * replaces the first bean's input fields. program() runs init with the QUOTE path and convert on a
 * Quote, and each test calls the remaining steps itself.
 */
package tw.com.selvonia.as400rpgcall.impl.rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.Test;

import tw.com.selvonia.as400rpgcall.impl.HostTestBase;
import tw.com.selvonia.as400rpgcall.model.RpgModelBase;
import tw.com.selvonia.as400rpgcall.stub.StandInHost;

public class RpgProgramImplTest extends HostTestBase {

	private static final String QUOTE = "/QSYS.LIB/TESTLIB.LIB/QUOTE.PGM";

	/**
	 * The QUOTE handler reads item, price and rate as parameters 0 to 2 and writes label, total
	 * and discount as 3 to 5, with these lengths, scales and decimal types. A field without
	 * decimalType is read there as zoned.
	 */
	public static class Quote extends RpgModelBase {
		@RpgParamProp(length = 8)
		private String item = "BOLT";
		@RpgParamProp(length = 7, scale = 2)
		private BigDecimal price = new BigDecimal("123.45");
		@RpgParamProp(length = 5, scale = 2, decimalType = RpgField.DECIMAL_TYPE_PACKED)
		private BigDecimal rate = new BigDecimal("0.25");
		@RpgParamProp(length = 12, isOutput = true)
		private String label;
		@RpgParamProp(length = 9, scale = 2, isOutput = true)
		private BigDecimal total;
		@RpgParamProp(length = 9, scale = 2, decimalType = RpgField.DECIMAL_TYPE_PACKED, isOutput = true)
		private BigDecimal discount;
	}

	public static class Blanks extends RpgModelBase {
		@RpgParamProp(length = 4)
		private String text;
		@RpgParamProp(length = 5, scale = 2, decimalType = RpgField.DECIMAL_TYPE_PACKED)
		private BigDecimal amount;
	}

	private RpgProgramImpl program(Quote quote) throws Exception {
		RpgProgramImpl program = new RpgProgramImpl();
		program.init(as400, QUOTE);
		program.convert(quote);
		return program;
	}

	@Test
	public void callSendsAndReadsBackTextZonedAndPacked() throws Exception {
		host.register("TESTLIB", "QUOTE", parameters -> {
			String item = ((String) new AS400Text(8, 37).toObject(parameters[0])).trim();
			BigDecimal price = (BigDecimal) new AS400ZonedDecimal(7, 2).toObject(parameters[1]);
			BigDecimal rate = (BigDecimal) new AS400PackedDecimal(5, 2).toObject(parameters[2]);
			new AS400Text(12, 37).toBytes("item:" + item, parameters[3], 0);
			new AS400ZonedDecimal(9, 2).toBytes(price.add(rate), parameters[4], 0);
			new AS400PackedDecimal(9, 2).toBytes(price.multiply(rate).setScale(2, RoundingMode.HALF_UP), parameters[5], 0);
		});
		Quote quote = new Quote();
		RpgProgramImpl program = program(quote);

		assertTrue(program.callProgram());
		program.revert(quote);
		assertEquals("item:BOLT", quote.label.trim());
		// total = 123.45 + 0.25 = 123.70, keeping scale 2, and discount = 123.45 * 0.25 = 30.8625,
		// rounded half up to 30.86. The label comes back padded to 12 characters, hence the trim.
		assertEquals(new BigDecimal("123.70"), quote.total);
		assertEquals(new BigDecimal("30.86"), quote.discount);
	}

	@Test
	public void failedCallKeepsTheHostMessages() throws Exception {
		host.register("TESTLIB", "QUOTE", parameters -> {
			throw new StandInHost.Failure("CPF9898", "Quote refused");
		});
		RpgProgramImpl program = program(new Quote());

		assertFalse(program.callProgram());
		assertEquals(1, program.getMessageList().length);
		assertEquals("CPF9898", program.getMessageList()[0].getID());
		assertEquals("Quote refused", program.getMessageList()[0].getText());
	}

	@Test
	public void convertStartsAfreshAndSendsNullTextAsBlanksAndNullDecimalAsZero() throws Exception {
		RpgProgramImpl program = program(new Quote());
		// Converting Blanks after Quote leaves only Blanks's two fields, so convert starts a new
		// list. Its null text becomes four blanks, and its null amount becomes a packed zero of 5
		// digits with scale 2.
		program.convert(new Blanks());

		assertEquals(2, program.getRpgInputFields().size());
		assertArrayEquals(new AS400Text(4).toBytes("    "), program.getRpgInputFields().get(0).getByteValues());
		assertArrayEquals(new AS400PackedDecimal(5, 2).toBytes(BigDecimal.ZERO), program.getRpgInputFields().get(1).getByteValues());
	}

}
