/*
 * String constants for PCML data types, parameter usage values and the name separator, compared
 * against @PcmlParamProp values when beans are mapped to a call.
 */
package tw.com.selvonia.as400rpgcall.impl.pcml;

public class PcmlConsts {

	public static final String DATATYPE_CHAR = "char";
	public static final String DATATYPE_INT = "int";
	public static final String DATATYPE_PACKED = "packed";
	public static final String DATATYPE_ZONED = "zoned";
	public static final String DATATYPE_FLOAT = "float";
	public static final String DATATYPE_BYTE = "byte";
	public static final String DATATYPE_STRUCT = "struct";
	
	
	public static final String USAGE_INPUT = "input";
	public static final String USAGE_OUTPUT = "output";
	public static final String USAGE_INPUTOUTPUT = "inputoutput";

	/**
	 * Joins parent and child names, e.g. "PGM" and "CNT" become "PGM.CNT".
	 */
	public static final String NODE_CONNECT_STRING = ".";		
	
}
