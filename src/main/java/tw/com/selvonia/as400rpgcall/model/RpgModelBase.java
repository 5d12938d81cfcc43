/*
 * Shared string constants for RPG model classes: return codes (empty, "0", "00"), return-message
 * texts, an empty string and an all-zero eight-digit date.
 */
package tw.com.selvonia.as400rpgcall.model;

/**
 * RPG程式欄位物件基底類別
 */
public abstract class RpgModelBase extends EntityBase {

	public static final String RTNCODE_DEFAULT = "";
	public static final String RTNCODE_ZERO = "0";
	public static final String RTNCODE_DOUBLE_ZERO = "00";

	public static final String RTNMSG_DEFAULT = "";
	public static final String RTNMSG_NOT_MATCH = "未知的回傳訊息";
	
	public static final String EMPTY_STRING = "";
	public static final String EMPTY_AD_DATE = "00000000";

}
