package tw.com.selvonia.as400rpgcall.impl.rpg;

import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;

import java.math.BigDecimal;

/**
 * RPG程式資料欄位類別
 * @param <T> 資料欄位類別
 */
public class RpgField<T> {
	
	public static final int DEFAULT_DATA_LENGTH = 1;
	public static final int DEFAULT_SCALE_LENGTH = 0;

	public static final String DECIMAL_TYPE_ZONED = "zonedDecimal";
	public static final String DECIMAL_TYPE_PACKED = "packetDecimal";
	
	public static final int PARAM_TYPE_INPUT = 1;
	public static final int PARAM_TYPE_OUTPUT = 2;
	private static final int PARAM_TYPE_INOUT = 3;
	
	/**
	 * 資料欄位名稱
	 */
	private String name;
	/**
	 * 資料欄位值
	 */
	private T value;
	/**
	 * 資料二位元值
	 */
	private byte[] byteValues;
	/**
	 * 資料欄位長度
	 */
	private int length;
	/**
	 * 資料欄位小數位長度
	 */
	private int scale;
	/**
	 * 資料欄位數字型態
	 */
	private String decimalType;
	/**
	 * 參數型態
	 */
	private int paramType;

	/**
	 * 建構子
	 * @param name 資料欄位名稱
	 * @param value 資料欄位值
	 * @param length 資料欄位長度
	 */
	public RpgField(String name, T value, int length) {
		// Scale defaults to 0, so a BigDecimal built here carries whole digits only.
		this(name, value, length, DEFAULT_SCALE_LENGTH);
	}

	/**
	 * 建構子
	 * @param name 資料欄位名稱
	 * @param value 資料欄位值
	 * @param length 資料欄位長度
	 * @param scale 資料欄位小數位長度
	 */
	public RpgField(String name, T value, int length, int scale) {
		// Fields built without an explicit type are zoned decimal and input parameters.
		this(name, value, length, scale, DECIMAL_TYPE_ZONED, PARAM_TYPE_INPUT);
	}

	/**
	 * 建構子
	 * @param name 資料欄位名稱
	 * @param value 資料欄位值
	 * @param length 資料欄位長度
	 * @param scale 資料欄位小數位長度
	 * @param decimalType 資料欄位數字型態
	 * @param paramType 參數型態
	 */
	public RpgField(String name, T value, int length, int scale, String decimalType, int paramType) {
		// setValue must stay last: it encodes with the length, scale and decimal type set just
		// above, so moving it earlier would encode with zero length and a null type.
		this.setName(name);
		this.setLength(length);
		this.setScale(scale);
		this.setDecimalType(decimalType);
		this.setParamType(paramType);
		this.setValue(value);
	}

	/**
	 * 取得資料欄位名稱
	 * @return 資料欄位名稱
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 設定資料欄位名稱
	 * @param name 資料欄位名稱
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 取得資料欄位值
	 * @return 資料欄位值
	 */
	public T getValue() {
		return value;
	}
	
	/**
	 * 設定資料欄位值，並依型態轉換為二位元值
	 * @param value 資料欄位值
	 */
	public void setValue(T value) {
		this.value = value;
		// Only String and BigDecimal are encoded; for any other type, or null, byteValues keeps
		// its previous content.
		if (this.value instanceof String) {
			AS400Text as400Text = new AS400Text(this.length);
			this.byteValues = as400Text.toBytes(this.value);
		}
		else if (this.value instanceof BigDecimal) {
			// The decimal type is compared by exact string, so it must equal one of the two
			// constants; any other string leaves byteValues unchanged.
			if (this.getDecimalType().equals(DECIMAL_TYPE_ZONED)) {
				// Zoned uses one byte per digit, so length 5, scale 2 gives 5 bytes for a value
				// like 123.45.
				AS400ZonedDecimal as400ZonedDecimal = new AS400ZonedDecimal(this.length, this.scale);
				this.byteValues = as400ZonedDecimal.toBytes(this.value);
			}
			else if (this.getDecimalType().equals(DECIMAL_TYPE_PACKED)) {
				// Packed holds two digits per byte plus a sign nibble, so length 5, scale 2 gives
				// 3 bytes.
				AS400PackedDecimal as400PackedDecimal = new AS400PackedDecimal(this.length, this.scale);
				this.byteValues = as400PackedDecimal.toBytes(this.value);
			}
		}
	}

	/**
	 * 取得資料二位元值
	 * @return 資料二位元值
	 */
	public byte[] getByteValues() {
		return byteValues;
	}
	
	/**
	 * 設定資料二位元值，並依型態轉換回資料欄位值
	 * @param byteValues 資料二位元值
	 */
	@SuppressWarnings("unchecked")
	public void setByteValues(byte[] byteValues) {
		this.byteValues = byteValues;
		// The decoding type follows the current value's class, so a value must already be set
		// before bytes are read back.
		if (this.value instanceof String) {
			AS400Text as400Text = new AS400Text(this.length);
			this.value = (T) as400Text.toObject(this.byteValues);
		} 
		else if (this.value instanceof BigDecimal) {
			if (this.getDecimalType().equals(DECIMAL_TYPE_ZONED)) {
				AS400ZonedDecimal as400ZonedDecimal = new AS400ZonedDecimal(this.length, this.scale);
				this.value = (T) as400ZonedDecimal.toObject(this.byteValues);
			}
			else if (this.getDecimalType().equals(DECIMAL_TYPE_PACKED)) {
				AS400PackedDecimal as400PackedDecimal = new AS400PackedDecimal(this.length, this.scale);
				this.value = (T) as400PackedDecimal.toObject(this.byteValues);
			}
		}
	}

	/**
	 * 取得資料欄位長度
	 * @return 資料欄位長度
	 */
	public int getLength() {
		return length;
	}
	
	/**
	 * 設定資料欄位長度
	 * @param length 資料欄位長度
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * 取得資料欄位小數位長度
	 * @return 資料欄位小數位長度
	 */
	public int getScale() {
		return scale;
	}
	
	/**
	 * 設定資料欄位小數位長度
	 * @param scale 資料欄位小數位長度
	 */
	public void setScale(int scale) {
		this.scale = scale;
	}

	/**
	 * 取得資料欄位數字型態
	 * @return 資料欄位數字型態
	 */
	public String getDecimalType() {
		return decimalType;
	}
	
	/**
	 * 設定資料欄位數字型態
	 * @param decimalType 資料欄位數字型態
	 */
	public void setDecimalType(String decimalType) {
		this.decimalType = decimalType;
	}
	
	/**
	 * 取得參數型態
	 * @return 參數型態
	 */
	public int getParamType() {
		return paramType;
	}
	
	/**
	 * 設定參數型態，僅接受輸出型態，其餘一律視為輸入
	 * @param paramType 參數型態
	 */
	public void setParamType(int paramType) {
		this.paramType = PARAM_TYPE_INPUT;
		if (paramType == PARAM_TYPE_OUTPUT) {
			this.paramType = paramType;
		}
	}
	
}
