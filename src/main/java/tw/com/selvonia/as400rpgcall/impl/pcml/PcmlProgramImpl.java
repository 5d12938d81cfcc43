/*
 * Maps annotated Java beans to and from a PCML program call made through ProgramCallDocument.
 * convert walks the bean by reflection and turns each @PcmlParamProp field into a PcmlField, keyed
 * by a dot-joined name and an item index (-1 outside lists). callProgram pushes non-null input and
 * inputoutput values into the document and runs the program; on success it reads each recorded
 * field's value back. revert rebuilds the bean from those values. Calls must go init, convert,
 * callProgram, revert, because only convert creates the field lists and revert reads the values
 * that callProgram filled in.
 */
package tw.com.selvonia.as400rpgcall.impl.pcml;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.data.ProgramCallDocument;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import tw.com.selvonia.as400rpgcall.impl.AS400ProgramImpl;

public class PcmlProgramImpl extends AS400ProgramImpl {

	private static final Logger logger = Logger.getLogger(PcmlProgramImpl.class);
	
	/**
	 * Program name inside the PCML document, and also the root of every qualified parameter name.
	 */
	private String progName;
	private String pcmlPath;
	/**
	 * Flat list of scalar parameters gathered by convert, with struct and list members expanded.
	 */
	private List<PcmlField> pcmlInputFields;
	/**
	 * Holds the same PcmlField objects as the input list, so values read after the call replace
	 * the input values too.
	 */
	private List<PcmlField> pcmlOutputFields;
	
	/**
	 * Must run before convert, which roots all names at progName.
	 */
	public void init(AS400 as400, String progName, String pcmlPath) {
		this.setAS400(as400);
		this.setProgName(progName);
		this.setPcmlPath(pcmlPath);
	}
	
	/**
	 * 將傳入的PcmlBean欄位轉成pcml欄位資訊
	 * 
	 * @param pcmlBean
	 * @throws Exception 
	 */
	@Override
	public void convert(Object pcmlBean) throws Exception {
		/* 
		 * 先清除欄位資訊
		 */
		this.setPcmlInputFields(new ArrayList<PcmlField>());
		// Creates fresh lists on each call, so fields from an earlier bean are not sent again.
		this.setPcmlOutputFields(new ArrayList<PcmlField>());
		
		/*
		 * 將傳入的pcmlBean欄位資訊收集到this.pcmlInputFields(含巢狀的)
		 */
		this.convertSingle(this.progName, pcmlBean, this.getPcmlInputFields());

		/*
		 * 連回傳結果也需放到call前的欄位, 目的是讓回傳結果可以利用式子來取得原傳入結果的第一層欄位屬性, 如:@PcmlParamProp(countFromAttr="xxxx")
		 */
		for (int i=0; i<this.getPcmlInputFields().size(); i++) {
			PcmlField pcmlField = this.getPcmlInputFields().get(i);
			this.getPcmlOutputFields().add(pcmlField);
		}		
	}

	private void convertSingle(String oneFieldName, Object oneFieldValue, List<PcmlField> pcmlFields) throws Exception {
		convertSingle(oneFieldName, oneFieldValue, pcmlFields, -1);
	}
	
	private void convertSingle(String oneFieldName, Object oneFieldValue, List<PcmlField> pcmlFields, int oneFieldIndex) throws Exception {
		// Reads only fields declared on the bean's own class; inherited fields are ignored.
		Field[] fields = oneFieldValue.getClass().getDeclaredFields();

		PcmlField pcmlField = null;
		for (Field field : fields) {
			PcmlParamProp pcmlParamProp = field.getAnnotation(PcmlParamProp.class);
			if (pcmlParamProp == null) {
				continue;
			}

			field.setAccessible(true);

			// E.g. progName "PGM" and name "CNT" give "PGM.CNT"; each nested struct adds one
			// segment.
			String paramName = oneFieldName + PcmlConsts.NODE_CONNECT_STRING + pcmlParamProp.name();
				
			int paramCounts = 0;
			if (StringUtils.isNotEmpty(pcmlParamProp.countFromAttr()) || pcmlParamProp.count() > 0) {
				// countFromAttr有值時為動態的取得欄位資料筆數, 反之則為註解(@PcmlParamProp)定義欄位資料筆數
				if (StringUtils.isNotEmpty(pcmlParamProp.countFromAttr())) {
					String countParamName = oneFieldName + PcmlConsts.NODE_CONNECT_STRING + pcmlParamProp.countFromAttr();

					// During convert the output list is still empty, so this lookup finds nothing
					// and the fixed count() is used, or 0 if it is unset.
					if (getPcmlFileValue(countParamName, -1, this.getPcmlOutputFields()) != null) {
						paramCounts = (Integer) getPcmlFileValue(countParamName, -1, this.getPcmlOutputFields());
					} else if (pcmlParamProp.count() > 0) {
						paramCounts = pcmlParamProp.count();
					}
				} else if (pcmlParamProp.count() > 0) {
					paramCounts = pcmlParamProp.count();
				}
			}

			if (paramCounts > 0) {
				// A counted field must hold a List, and its element class comes from the field's
				// generic type.
				List<Object> list = (List<Object>)field.get(oneFieldValue);
				Class<?> clazz = getTargetType(field);
				
				/* 收集此ArrayList欄位多筆資料 */
				for(int itemIndex=0; itemIndex<paramCounts; itemIndex++) {

					// Missing items are padded from a fresh element instance, which needs a no-arg
					// constructor. E.g. count 3 with one item yields indices 0, 1 and 2, the last
					// two with default values.
					if(list==null || itemIndex > list.size()-1) {
						/* 無原始資料則參數此型別須給預設值 */ 
						convertSingle(paramName, clazz.newInstance(), pcmlFields, itemIndex);						
					} else {
						/* 取出此ArrayList的第itemIndex筆資料, 並收集此欄位 */
						convertSingle(paramName, list.get(itemIndex), pcmlFields, itemIndex);
					}
					
				}
				
			} else {
				if (!pcmlParamProp.dataType().equals(PcmlConsts.DATATYPE_STRUCT)) {

					// Scalars keep the current list index, so members of a struct inside item 2
					// are recorded at index 2. A list nested in a list item keeps only the inner
					// index.
					pcmlField = new PcmlField(paramName, field.get(oneFieldValue), oneFieldIndex, pcmlParamProp.dataType(), pcmlParamProp.usage());
					this.getPcmlInputFields().add(pcmlField);

				} else {
					
					// 遞迴收集struct內的欄位, a null struct is collected from a fresh instance
					convertSingle(paramName, field.get(oneFieldValue) == null ? getTargetType(field).newInstance() : field.get(oneFieldValue), pcmlFields, oneFieldIndex);
				}
			}
		}
	}
	
	/**
	 * 執行ProgramCallDocument.callProgram
	 * 
	 * @return
	 * @throws Exception 
	 */
	@Override
	public boolean callProgram() throws Exception {
		// Builds the call document from the PCML document named by pcmlPath, on this connection.
		ProgramCallDocument pcmlDoc = new ProgramCallDocument(this.getAS400(), this.getPcmlPath());
		PcmlField pcmlField = null;

		for(int i=0; i<this.getPcmlInputFields().size(); i++) {
			
			pcmlField = this.getPcmlInputFields().get(i);
			
			// 只輸入usage=input/inputoutput參數
			if((pcmlField.getUsage().equals(PcmlConsts.USAGE_INPUT) || pcmlField.getUsage().equals(PcmlConsts.USAGE_INPUTOUTPUT)) && pcmlField.getValue()!=null) {
				
				// Index -1 uses a plain setValue; any other index is passed as a one-element index
				// array.
				if(pcmlField.getIndex()==-1) {
					pcmlDoc.setValue(pcmlField.getName(), pcmlField.getValue());
				} else {
					int[] indices = new int[1];
					indices[0] = pcmlField.getIndex();
					pcmlDoc.setValue(pcmlField.getName(), indices, pcmlField.getValue());
				}
				
			}

		}

		logger.info(this.getAS400()+ ", [callProgram] before "+this.progName+" pcmlDoc.getProgramCall()="+pcmlDoc.getProgramCall());

		boolean result = pcmlDoc.callProgram(this.progName);

		logger.info(this.getAS400()+ ", [callProgram] after "+this.progName+" pcmlDoc.getProgramCall().getServerJob()="+pcmlDoc.getProgramCall().getServerJob()+", jobStatus="+pcmlDoc.getProgramCall().getServerJob().getStatus()+", jobCompletionStatus="+pcmlDoc.getProgramCall().getServerJob().getCompletionStatus());
		
		if(!result) {
			// Messages are stored only on failure, so a successful call leaves any earlier list in
			// place.
			this.setMessageList(pcmlDoc.getMessageList(this.progName));
			
			logger.error("[callProgram] error, got message. "+this.progName+" jobStatus="+pcmlDoc.getProgramCall().getServerJob().getStatus());
			for (int j = 0; j < this.getMessageList().length; j++) {
				AS400Message msg = this.getMessageList()[j];
				logger.error("[callProgram] "+this.progName+" msgId="+msg.getID()+", msgText="+msg.getText());
			}			
			
			return result;
		}

		// Reads back every recorded field, input-only ones included, so a later callProgram
		// without convert resends these returned values.
		for(int i=0; i<this.getPcmlOutputFields().size(); i++) {

			pcmlField = this.getPcmlOutputFields().get(i);

			if(pcmlField.getIndex()==-1) {
				pcmlField.setValue(pcmlDoc.getValue(pcmlField.getName()));
			} else {
				int[] indices = new int[1];
				indices[0] = pcmlField.getIndex();
				pcmlField.setValue(pcmlDoc.getValue(pcmlField.getName(), indices));
			}	

		}

		return result;
	}
	
	/**
	 * 將this.pcmlOutputFields內的值寫回傳入的object中
	 * 
	 * @param object
	 * @throws Exception 
	 */
	@Override
	public void revert(Object object) throws Exception {
		// Writes the returned values into the given bean, creating new list and struct objects
		// rather than reusing existing ones.
		this.revertSingle(this.progName, object, this.getPcmlOutputFields());
	}

	private void revertSingle(String oneFieldName, Object object, List<PcmlField> pcmlFields) throws Exception {
		this.revertSingle(oneFieldName, object, pcmlFields, -1);
	}
	
	/**
	 * Returns null if no checkBlank field is met, here or in a struct. Otherwise it returns true
	 * only if every such field is blank.
	 */
	private Boolean revertSingle(String oneFieldName, Object object, List<PcmlField> pcmlFields, int oneFieldIndex) throws Exception {	
		// 0:true(table all blank), 1:false, null:no checkBlank field
		Boolean result = null;

		Field[] fields = object.getClass().getDeclaredFields();
		for (Field field : fields) {
			PcmlParamProp pcmlParamProp = field.getAnnotation(PcmlParamProp.class);
			if (pcmlParamProp == null) {
				continue;
			}

			field.setAccessible(true);

			String paramName = oneFieldName + PcmlConsts.NODE_CONNECT_STRING + pcmlParamProp.name();
				
			int paramCounts = 0;
			if (StringUtils.isNotEmpty(pcmlParamProp.countFromAttr()) || pcmlParamProp.count() > 0) {
				// countFromAttr有值時為動態的取得欄位資料筆數, 反之則為註解(@PcmlParamProp)定義欄位資料筆數
				if (StringUtils.isNotEmpty(pcmlParamProp.countFromAttr())) {
					String countParamName = oneFieldName + PcmlConsts.NODE_CONNECT_STRING + pcmlParamProp.countFromAttr();

					// Reads the count the call returned. E.g. countFromAttr "CNT" under "PGM"
					// looks up "PGM.CNT" at index -1, and a value of 2 builds two items. The value
					// must be an Integer, or the cast throws.
					if (getPcmlFileValue(countParamName, -1, this.getPcmlOutputFields()) != null) {
						paramCounts = (Integer) getPcmlFileValue(countParamName, -1, this.getPcmlOutputFields());
					} else if (pcmlParamProp.count() > 0) {
						paramCounts = pcmlParamProp.count();
					}
				} else if (pcmlParamProp.count() > 0) {
					paramCounts = pcmlParamProp.count();
				}
			}				
					
			if (paramCounts > 0) {

				List<Object> paramList = new ArrayList<Object>();
				for(int itemIndex=0; itemIndex<paramCounts; itemIndex++) {
					
					// Items are built from structClass, not from the field's generic type as in
					// convert; with the default Object.class each item is a bare Object.
					Object itemObject = pcmlParamProp.structClass().newInstance();
					
					// 0:true(table all blank), 1:false
					boolean structBooleanValue = Boolean.TRUE.equals(this.revertSingle(paramName, itemObject, pcmlFields, itemIndex));
					// Items whose checkBlank fields are all blank are dropped, so the list can be
					// shorter than paramCounts.
					if(!structBooleanValue) {
						// A null result, meaning the item has no checkBlank field, keeps the item.
						paramList.add(itemObject);
					}
				}

				field.set(object, paramList);
				
			} else {
				if (!pcmlParamProp.dataType().equals(PcmlConsts.DATATYPE_STRUCT)) {

					Object valueObject = this.getPcmlFileValue(paramName, oneFieldIndex, this.getPcmlOutputFields());
					// With no matching recorded field the value is null, which fails on a
					// primitive field.
					field.set(object, valueObject);
					if (pcmlParamProp.checkBlank()) {
						// valueObject=null表示找不到屬性值
						result = !Boolean.FALSE.equals(result) && (valueObject==null || StringUtils.isEmpty((String)valueObject));
					}
					
				} else {

					// Single structs are built from structClass and keep the enclosing list index.
					Object itemObject = pcmlParamProp.structClass().newInstance();
					Boolean structBooleanValue = this.revertSingle(paramName, itemObject, pcmlFields, oneFieldIndex);
					if (structBooleanValue != null) {
						// A struct's blank state joins result only when the struct met a
						// checkBlank field.
						result = !Boolean.FALSE.equals(result) && structBooleanValue;
					}
					field.set(object, itemObject);
				}
			}
		}			
		
		return result;
	}

	/**
	 * 取出輸入輸出暫存檔相對此欄位的資料
	 */
	private Object getPcmlFileValue(String name, int index, List<PcmlField> pcmlFields) {
		Object result = null;

		for(PcmlField pcmlField:pcmlFields) {
			// Scans the whole list, and the last match on name and index wins; null means no match
			// or a null value.
			if(pcmlField.getName().equals(name) && pcmlField.getIndex()==index) {
				result = pcmlField.getValue();
			}
		}		
		
		return result;
	}
	
	//=================================
	// Getter Setter
	//=================================
	public String getProgName() {
		return progName;
	}
	public void setProgName(String progName) {
		this.progName = progName;
	}	
	public String getPcmlPath() {
		return pcmlPath;
	}
	public void setPcmlPath(String pcmlPath) {
		this.pcmlPath = pcmlPath;
	}
	public List<PcmlField> getPcmlInputFields() {
		return pcmlInputFields;
	}
	public void setPcmlInputFields(List<PcmlField> pcmlInputFields) {
		this.pcmlInputFields = pcmlInputFields;
	}
	public List<PcmlField> getPcmlOutputFields() {
		return pcmlOutputFields;
	}
	public void setPcmlOutputFields(List<PcmlField> pcmlOutputFields) {
		this.pcmlOutputFields = pcmlOutputFields;
	}	
	
}
