package tw.com.selvonia.as400rpgcall.impl.pcml;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * PcmlProgramImpl reads this at runtime. Only annotated fields take part in convert and revert. A
 * countFromAttr value that resolves takes priority over count, and either one above zero makes the
 * field a list.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
	// PcmlProgramImpl reads it only from fields declared on the bean class itself, not from
	// inherited ones.
	ElementType.FIELD,
	ElementType.PARAMETER
})
@Documented
public @interface PcmlParamProp {
	
    /**
     * Pcml  param <data name=".."/> attribute
     * 為Pcml的<data name=".."/>attribute, 
     * 註: 依Java Bean自動生成的名稱,第一階為Pcml的ProgName + '.' + Bean欄位name + '.' + 第二階name, 其餘依此類推
     * @return
     */
	String name() default "";							

	/**
	 * Pcml param <data type=".."/> attribute => PcmlConsts.DATATYPE_xxx
	 * @return
	 */
	String dataType() default PcmlConsts.DATATYPE_CHAR;

    /**
     * Pcml param <data length=".."/> attribute
     * @return
     */
	int length() default 0;

    /**
     * Pcml param <data precision=".."/> attribute 
     * @return
     */
	int precision() default 0;

    /**
     * Pcml param <data init=".."/> attribute 
     * @return
     */
	String init() default "";
	
    /**
     * Pcml param <data usage=".."/> attribute => PcmlConsts.USAGE_xxx
     * @return
     */
	String usage() default PcmlConsts.USAGE_INPUT;

	/**
	 * 資料筆數
	 * @return
	 */
	int count() default 0;

	/**
	 * 指定資料筆數的欄位名稱, 註: 為目前父結構下OutPut欄位名稱
	 * @return
	 */
	String countFromAttr() default "";

	/**
	 * 若為struct, 則給於Java Bean Class定義
	 * @return
	 */
	Class<?> structClass() default Object.class;
	
	/**
	 * 若為struct, 則給於Pcml <struct name=".."> attribute, 無需加入Java Bean Class內的欄位名稱
	 * @return
	 */
	String structNodeName() default "";

	/**
	 * 是否檢查此欄位的值為blank, 在暫存檔結構有做blank check
	 * @return
	 */
	boolean checkBlank() default false;
	
}
