/*
 * Base for concrete program calls: it stores the AS400 connection and host message list they
 * share, and leaves convert, callProgram and revert to subclasses. It also gives subclasses two
 * kinds of helper. One resolves a field's element class from its generic type, for building beans
 * by reflection. The others render field lists as name=value text capped at 1024 characters, for
 * logging.
 */
package tw.com.selvonia.as400rpgcall.impl;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import tw.com.selvonia.as400rpgcall.AS400Program;
import tw.com.selvonia.as400rpgcall.impl.pcml.PcmlField;
import tw.com.selvonia.as400rpgcall.impl.rpg.RpgField;

public abstract class AS400ProgramImpl implements AS400Program {

	private AS400 as400;
	private AS400Message[] messageList;
	
	@Override
	public AS400 getAS400() {
		return as400;
	}
	
	@Override
	public void setAS400(AS400 as400) {
		this.as400 = as400;
	}
	
	@Override
	public AS400Message[] getMessageList() {
		return messageList;
	}
	
	@Override
	public void setMessageList(AS400Message[] messageList) {
		this.messageList = messageList;
	}

	
	@Override
	public abstract void convert(Object bean) throws Exception;
	
	@Override
	public abstract boolean callProgram() throws Exception;
	
	@Override
	public abstract void revert(Object bean) throws Exception;
	
	/**
	 * 將field.getType轉成有參數Type的Class, 例如: List<String>
	 * 
	 * @param field
	 * @return
	 */
	protected Class<?> getTargetType(Field field) {
		return getTypeClass(field.getGenericType());
	}
	/**
	 * 將type.getClass轉成有參數Type的Class, 例如: List<String>
	 * 
	 * @param type
	 * @return
	 */
	protected Class<?> getTypeClass(Type type){
	     // A raw Class is returned as is, and any other Type falls back to the class of the Type
	     // object itself. A parameterized type is then narrowed to its first type argument, e.g.
	     // List<String> gives String.
	     Class<?> result = type instanceof Class ? (Class<?>)type : type.getClass();
	     if(type instanceof ParameterizedType){
	         ParameterizedType parameterizedType = (ParameterizedType)type;
	         if(parameterizedType.getActualTypeArguments().length > 0){
	             // A first argument that is not a plain Class, such as List<?> or
	             // List<List<String>>, makes this cast throw ClassCastException.
	             result = (Class<?>)parameterizedType.getActualTypeArguments()[0];
	         }
	     }
	     return result;
	}

	/**
	 * 將RpgField的Name=Value字串化, 最大長度1024
	 * 
	 * @param rpgFields
	 * @return
	 */
	protected String rpgFieldsToString(List<RpgField<?>> rpgFields) {
		StringBuffer result = new StringBuffer();
		for(RpgField<?> rpgField:rpgFields) {
			result.append(rpgField.getName()).append("=").append(rpgField.getValue());
			result.append(",");
		}
		// Each pair ends with a comma, and a null value prints as "null". A 1,200-character result
		// is cut to its first 1024 characters, and an empty list gives an empty string.
		return result.toString().substring(0, result.length()>1024?1024:result.length());
	}

	/**
	 * 將PcmlField的Name=Value字串化, 最大長度1024
	 * 
	 * @param pcmlFields
	 * @return
	 */
	protected String pcmlFieldsToString(List<PcmlField> pcmlFields) {
		StringBuffer result = new StringBuffer();
		for(PcmlField pcmlField:pcmlFields) {
			result.append(pcmlField.getName()).append("=").append(pcmlField.getValue());
			result.append(",");
		}
		// Uses the same 1024-character cap and trailing-comma format as the RPG variant.
		return result.toString().substring(0, result.length()>1024?1024:result.length());
	}
	
}
