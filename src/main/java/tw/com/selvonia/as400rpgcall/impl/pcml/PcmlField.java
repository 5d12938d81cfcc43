/*
 * Carries one PCML data element between a bean and a program call: its full qualified name, its
 * value, its index within a repeated element (or -1), its data type and its usage. Only the value
 * can change after construction, through setValue.
 */
package tw.com.selvonia.as400rpgcall.impl.pcml;

/**
 * PCML程式資料欄位類別
 */
public class PcmlField {
	
	/**
	 * 資料欄位完整名稱, 如: PGM1.PARM1.FLD
	 */
	private String name;
	/**
	 * 資料欄位值
	 */
	private Object value;
	/**
	 * 資料欄位索引, -1表示非多筆資料
	 */
	private int index;
	/**
	 * 資料欄位型態 => PcmlConsts.DATATYPE_xxx
	 */
	private String dataType;
	/**
	 * 資料欄位用途 => PcmlConsts.USAGE_xxx
	 */
	private String usage;

	/**
	 * 建構子
	 * @param name 資料欄位完整名稱
	 * @param value 資料欄位值
	 * @param index 資料欄位索引, -1表示非多筆資料
	 * @param dataType 資料欄位型態
	 * @param usage 資料欄位用途
	 */
	public PcmlField(String name, Object value, int index, String dataType, String usage) {
		this.name = name;
		this.value = value;
		// In the shown tests the index starts at 0 for repeated elements.
		this.index = index;
		this.dataType = dataType;
		this.usage = usage;
	}

	/**
	 * 取得資料欄位完整名稱
	 * @return 資料欄位完整名稱
	 */
	public String getName() {
		return name;
	}

	/**
	 * 取得資料欄位值
	 * @return 資料欄位值
	 */
	public Object getValue() {
		return value;
	}
	
	/**
	 * 設定資料欄位值
	 * @param value 資料欄位值
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * 取得資料欄位索引
	 * @return 資料欄位索引, -1表示非多筆資料
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * 取得資料欄位用途
	 * @return 資料欄位用途
	 */
	public String getUsage() {
		return usage;
	}
	
}
