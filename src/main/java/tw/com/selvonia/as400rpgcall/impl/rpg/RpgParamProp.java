package tw.com.selvonia.as400rpgcall.impl.rpg;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RPG參數屬性註記
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Documented
public @interface RpgParamProp {
	
	/**
	 * 取得參數長度
	 * @return 參數長度
	 */
	int length() default RpgField.DEFAULT_DATA_LENGTH;
	
	/**
	 * 取得參數小數長度
	 * @return 參數小數長度
	 */
	int scale() default RpgField.DEFAULT_SCALE_LENGTH;

	/**
	 * 取得資料欄位數字型態
	 * @return 資料欄位數字型態
	 */
	String decimalType() default RpgField.DECIMAL_TYPE_ZONED;

	/**
	 * 是否為輸出參數
	 * @return 是否為輸出參數
	 */
	boolean isOutput() default false;
	
}
