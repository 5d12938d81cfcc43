/*
 * Runs a small demonstration against StandInHost. It registers two host programs, PRICE and
 * ORDERS, that decode their parameter bytes as CCSID 37 text, zoned, packed and binary values and
 * write their outputs back in place. It then points an AS400 connection at the host's sign-on and
 * command ports. PRICE is called through RpgProgramImpl with a Price bean and ORDERS through
 * PcmlProgramImpl with an Orders bean, each in the order init, convert, callProgram, revert, and
 * each bean is printed before and after. revert runs only when callProgram returns true, so a
 * failed call prints the bean unchanged.
 */
package tw.com.selvonia.as400rpgcall.example;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

import tw.com.selvonia.as400rpgcall.impl.pcml.PcmlConsts;
import tw.com.selvonia.as400rpgcall.impl.pcml.PcmlParamProp;
import tw.com.selvonia.as400rpgcall.impl.pcml.PcmlProgramImpl;
import tw.com.selvonia.as400rpgcall.impl.rpg.RpgField;
import tw.com.selvonia.as400rpgcall.impl.rpg.RpgParamProp;
import tw.com.selvonia.as400rpgcall.impl.rpg.RpgProgramImpl;
import tw.com.selvonia.as400rpgcall.model.RpgModelBase;
import tw.com.selvonia.as400rpgcall.stub.StandInHost;

/**
 * 範例: 於替身主機(stubs/StandInHost)上以RpgProgramImpl呼叫EXLIB/PRICE, 以PcmlProgramImpl呼叫EXLIB/ORDERS
 */
public class Example {

	/**
	 * PRICE的參數: 品名、數量(zoned)、單價(packed)輸入, 總額(zoned)、稅額(packed)、摘要輸出
	 */
	public static class Price extends RpgModelBase {
		/**
		 * The PRICE handler reads parameters 0 to 2 and writes 3 to 5 by position, with the same
		 * lengths, scales and decimal types as these six annotations, so moving or resizing a
		 * field here must be matched there.
		 */
		@RpgParamProp(length = 10)
		private String item = "WIDGET";
		@RpgParamProp(length = 5)
		private BigDecimal quantity = new BigDecimal("3");
		@RpgParamProp(length = 7, scale = 2, decimalType = RpgField.DECIMAL_TYPE_PACKED)
		private BigDecimal unitPrice = new BigDecimal("12.50");
		@RpgParamProp(length = 9, scale = 2, isOutput = true)
		private BigDecimal total;
		@RpgParamProp(length = 7, scale = 2, decimalType = RpgField.DECIMAL_TYPE_PACKED, isOutput = true)
		private BigDecimal tax;
		@RpgParamProp(length = 30, isOutput = true)
		private String summary;

		@Override
		public String toString() {
			return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
		}
	}

	/**
	 * ORDERS的參數: 月份、客戶struct輸入, 筆數與訂單明細(依lineCount筆數, 空白品名略過)輸出
	 */
	public static class Orders {
		@PcmlParamProp(name = "month")
		private String month = "202612";
		@PcmlParamProp(name = "customer", dataType = PcmlConsts.DATATYPE_STRUCT, structClass = Customer.class)
		private Customer customer = new Customer();
		@PcmlParamProp(name = "lineCount", dataType = PcmlConsts.DATATYPE_INT, usage = PcmlConsts.USAGE_OUTPUT)
		private int lineCount;
		/**
		 * count = 5 matches the five 14-byte rows the ORDERS handler writes, each a 10-character
		 * item followed by a 4-byte packed(7,2) amount; countFromAttr names lineCount, which the
		 * handler sets to 3.
		 */
		@PcmlParamProp(name = "lines", dataType = PcmlConsts.DATATYPE_STRUCT, usage = PcmlConsts.USAGE_OUTPUT, count = 5, countFromAttr = "lineCount", structClass = Line.class)
		private List<Line> lines;

		@Override
		public String toString() {
			return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
		}
	}

	public static class Customer {
		@PcmlParamProp(name = "id")
		private String id = "C00042";
		@PcmlParamProp(name = "region")
		private String region = "TW";

		@Override
		public String toString() {
			return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
		}
	}

	public static class Line {
		@PcmlParamProp(name = "item", usage = PcmlConsts.USAGE_OUTPUT, checkBlank = true)
		private String item;
		@PcmlParamProp(name = "amount", dataType = PcmlConsts.DATATYPE_PACKED, usage = PcmlConsts.USAGE_OUTPUT)
		private BigDecimal amount;

		@Override
		public String toString() {
			return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
		}
	}

	public static void main(String[] args) throws Exception {
		// Ports of 0 let the host pick free sign-on and command ports, which are read back below.
		StandInHost host = new StandInHost(0, 0);
		// PRICE: total = quantity * unitPrice, tax = 5% of total, summary = "quantity x item"
		host.register("EXLIB", "PRICE", parameters -> {
			String item = (String) new AS400Text(10, 37).toObject(parameters[0]);
			BigDecimal quantity = (BigDecimal) new AS400ZonedDecimal(5, 0).toObject(parameters[1]);
			// With the bean defaults, total = 3 * 12.50 = 37.50 and tax = 37.50 * 0.05 = 1.875,
			// rounded half up to 1.88; summary becomes "3 x WIDGET" because the padded item is
			// trimmed.
			BigDecimal total = quantity.multiply((BigDecimal) new AS400PackedDecimal(7, 2).toObject(parameters[2]));
			new AS400ZonedDecimal(9, 2).toBytes(total, parameters[3], 0);
			new AS400PackedDecimal(7, 2).toBytes(total.multiply(new BigDecimal("0.05")).setScale(2, RoundingMode.HALF_UP), parameters[4], 0);
			new AS400Text(30, 37).toBytes(quantity + " x " + item.trim(), parameters[5], 0);
		});
		// ORDERS: three orders of the customer, the second one cancelled (left blank), in five rows;
		// amount = month number * order number + 0.99
		host.register("EXLIB", "ORDERS", parameters -> {
			// substring(4) of month 202612 gives 12, and the first six bytes of the customer
			// struct hold its id, C00042.
			BigDecimal month = new BigDecimal(((String) new AS400Text(6, 37).toObject(parameters[0])).substring(4));
			String customerId = (String) new AS400Text(6, 37).toObject(parameters[1]);
			new AS400Bin4().toBytes(3, parameters[2], 0);
			for (int row = 0; row < 5; row++) {
				// Rows 0 and 2 get items C00042-1 and C00042-3 with amounts 12 * 1 + 0.99 = 12.99
				// and 12 * 3 + 0.99 = 36.99. Rows 1, 3 and 4 are blank with zero amounts, so with
				// lineCount 3, lines should hold only those two rows.
				boolean filled = row == 0 || row == 2;
				new AS400Text(10, 37).toBytes(filled ? customerId + "-" + (row + 1) : "", parameters[3], row * 14);
				new AS400PackedDecimal(7, 2).toBytes(filled ? month.multiply(BigDecimal.valueOf(row + 1)).add(new BigDecimal("0.99")) : BigDecimal.ZERO, parameters[3], row * 14 + 10);
			}
		});

		// StandInHost accepts any user and password. The two service ports send sign-on and
		// command traffic to its listeners, and setGuiAvailable(false) keeps the toolbox from
		// prompting for sign-on.
		AS400 as400 = new AS400("localhost", "EXUSER", "secret".toCharArray());
		as400.setServicePort(AS400.SIGNON, host.getSignonPort());
		as400.setServicePort(AS400.COMMAND, host.getCommandPort());
		as400.setGuiAvailable(false);

		Price price = new Price();
		System.out.println("RPG  before: " + price);
		RpgProgramImpl rpgProgram = new RpgProgramImpl();
		// The path names library EXLIB and program PRICE, the key the handler was registered
		// under.
		rpgProgram.init(as400, "/QSYS.LIB/EXLIB.LIB/PRICE.PGM");
		rpgProgram.convert(price);
		if (rpgProgram.callProgram()) {
			rpgProgram.revert(price);
		}
		System.out.println("RPG  after:  " + price);

		Orders orders = new Orders();
		System.out.println("PCML before: " + orders);
		PcmlProgramImpl pcmlProgram = new PcmlProgramImpl();
		pcmlProgram.init(as400, "ORDERS", "tw.com.selvonia.as400rpgcall.example.Orders");
		pcmlProgram.convert(orders);
		if (pcmlProgram.callProgram()) {
			pcmlProgram.revert(orders);
		}
		System.out.println("PCML after:  " + orders);

		// Disconnect before closing the host; close also closes any sockets still open.
		as400.disconnectAllServices();
		host.close();
	}

}
