/*
 * Tests PcmlProgramImpl against TESTLIB/REPORT on StandInHost. The cases are a full call with a
 * text parameter, a struct input, an int output, a repeated struct limited by that int and a fixed
 * repeated struct; a null struct input; and a failing call. Each test registers the host program,
 * program() runs init and convert on a Report, and the test then calls callProgram and revert
 * itself.
 */
package tw.com.selvonia.as400rpgcall.impl.pcml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import tw.com.selvonia.as400rpgcall.impl.HostTestBase;
import tw.com.selvonia.as400rpgcall.stub.StandInHost;

public class PcmlProgramImplTest extends HostTestBase {

	public static class Report {
		@PcmlParamProp(name = "title")
		private String title = "MONTHLY";
		@PcmlParamProp(name = "filter", dataType = PcmlConsts.DATATYPE_STRUCT, structClass = Filter.class)
		private Filter filter = new Filter();
		@PcmlParamProp(name = "rowCount", dataType = PcmlConsts.DATATYPE_INT, usage = PcmlConsts.USAGE_OUTPUT)
		private int rowCount;
		/**
		 * count = 4 matches the host's four 14-byte rows: code at byte 0 (6 characters), note at
		 * byte 6 (4 characters) and qty at byte 10 (a 4-byte int). countFromAttr names rowCount,
		 * which the host sets to 3.
		 */
		@PcmlParamProp(name = "rows", dataType = PcmlConsts.DATATYPE_STRUCT, usage = PcmlConsts.USAGE_OUTPUT, count = 4, countFromAttr = "rowCount", structClass = Row.class)
		private List<Row> rows;
		/**
		 * The host writes the two totals as 4-byte ints, 7 at byte 0 and 9 at byte 4.
		 */
		@PcmlParamProp(name = "totals", dataType = PcmlConsts.DATATYPE_STRUCT, usage = PcmlConsts.USAGE_OUTPUT, count = 2, structClass = Total.class)
		private List<Total> totals;
	}

	public static class Filter {
		@PcmlParamProp(name = "branch")
		private String branch = "TPE";
		@PcmlParamProp(name = "minimum", dataType = PcmlConsts.DATATYPE_ZONED)
		private BigDecimal minimum = new BigDecimal("40");
	}

	public static class Row {
		@PcmlParamProp(name = "code", usage = PcmlConsts.USAGE_OUTPUT, checkBlank = true)
		private String code;
		@PcmlParamProp(name = "note", usage = PcmlConsts.USAGE_OUTPUT, checkBlank = true)
		private String note;
		@PcmlParamProp(name = "qty", dataType = PcmlConsts.DATATYPE_INT, usage = PcmlConsts.USAGE_OUTPUT)
		private int qty;
	}

	public static class Total {
		@PcmlParamProp(name = "amount", dataType = PcmlConsts.DATATYPE_INT, usage = PcmlConsts.USAGE_OUTPUT)
		private int amount;
	}

	private PcmlProgramImpl program(Report report) throws Exception {
		PcmlProgramImpl program = new PcmlProgramImpl();
		program.init(as400, "REPORT", "tw.com.selvonia.as400rpgcall.impl.pcml.Report");
		program.convert(report);
		return program;
	}

	/**
	 * Fills rows 0, 2 and 3 of four (only row 2 with a note) and both totals, and returns a row
	 * count of 3.
	 */
	private void registerReport() {
		host.register("TESTLIB", "REPORT", parameters -> {
			// The title MONTHLY arrives padded to 10 characters. The filter struct holds branch in
			// its first 4 bytes and the zoned(5,0) minimum from byte 4.
			String title = ((String) new AS400Text(10, 37).toObject(parameters[0])).trim();
			String branch = ((String) new AS400Text(4, 37).toObject(parameters[1])).trim();
			BigDecimal minimum = (BigDecimal) new AS400ZonedDecimal(5, 0).toObject(parameters[1], 4);
			new AS400Bin4().toBytes(3, parameters[2], 0);
			for (int row : new int[] { 0, 2, 3 }) {
				// A row code joins the title's first letter, the branch and the row number: row 0
				// is MTPE1 and row 2 is MTPE3. qty is minimum times row number, giving 40 and 120;
				// row 3 (MTPE4, 160) lies past the count of 3.
				new AS400Text(6, 37).toBytes(title.charAt(0) + branch + (row + 1), parameters[3], row * 14);
				new AS400Text(4, 37).toBytes(row == 2 ? "NOTE" : "", parameters[3], row * 14 + 6);
				new AS400Bin4().toBytes(minimum.intValue() * (row + 1), parameters[3], row * 14 + 10);
			}
			new AS400Bin4().toBytes(7, parameters[4], 0);
			new AS400Bin4().toBytes(9, parameters[4], 4);
		});
	}

	/**
	 * Row 1 is blank and row 3 lies past the count, so only rows 0 and 2 come back: row 0 has a
	 * code but no note. Totals have no checkBlank field, so both come back.
	 */
	@Test
	public void callReadsTheNonBlankRowsWithinTheReturnedCount() throws Exception {
		registerReport();
		Report report = new Report();
		PcmlProgramImpl program = program(report);

		assertTrue(program.callProgram());
		program.revert(report);
		assertEquals(3, report.rowCount);
		assertEquals(2, report.rows.size());
		assertEquals("MTPE1", report.rows.get(0).code);
		assertEquals(40, report.rows.get(0).qty);
		assertEquals("MTPE3", report.rows.get(1).code);
		assertEquals(120, report.rows.get(1).qty);
		assertEquals(2, report.totals.size());
		assertEquals(9, report.totals.get(1).amount);
	}

	@Test
	public void nullStructIsSentWithItsClassDefaults() throws Exception {
		registerReport();
		Report report = new Report();
		// With filter null, row 0's code can still be MTPE1 only if branch TPE, set by Filter's
		// field initializer, reaches the host.
		report.filter = null;
		PcmlProgramImpl program = program(report);

		assertTrue(program.callProgram());
		program.revert(report);
		assertEquals("MTPE1", report.rows.get(0).code);
	}

	@Test
	public void failedCallKeepsTheHostMessages() throws Exception {
		host.register("TESTLIB", "REPORT", parameters -> {
			throw new StandInHost.Failure("CPF9897", "Report refused");
		});
		PcmlProgramImpl program = program(new Report());

		// callProgram returns false rather than throwing, and the message list holds the single id
		// and text carried by the host's Failure.
		assertFalse(program.callProgram());
		assertEquals(1, program.getMessageList().length);
		assertEquals("CPF9897", program.getMessageList()[0].getID());
		assertEquals("Report refused", program.getMessageList()[0].getText());
	}

}
