/*
 * Calls an RPG program on an IBM i host through the Toolbox ProgramCall, moving annotated Java
 * object fields to and from program parameters. init sets the host and program name and empty
 * field lists, and convert turns each field marked with RpgParamProp into an RpgField, whose
 * setValue encodes String and BigDecimal values to bytes. callProgram passes those bytes as
 * parameters in the order getDeclaredFields gave them and, on success, decodes each parameter's
 * output back into the same RpgField. revert then copies the decoded values onto same-named
 * fields, so the expected call order is init, convert, callProgram, revert.
 */
package tw.com.selvonia.as400rpgcall.impl.rpg;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ActionCompletedEvent;
import com.ibm.as400.access.ActionCompletedListener;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import tw.com.selvonia.as400rpgcall.AS400RpgProgram;
import tw.com.selvonia.as400rpgcall.impl.AS400ProgramImpl;

/**
 * 呼叫RPG程式類別
 */
public class RpgProgramImpl extends AS400ProgramImpl implements AS400RpgProgram {

	private static final Logger logger = Logger.getLogger(RpgProgramImpl.class);
	
	private String rpgProgramName;
	/**
	 * After convert both lists hold the same RpgField objects in the same order, so index i in
	 * either list is parameter i of the call.
	 */
	private List<RpgField<?>> rpgInputFields;
	private List<RpgField<?>> rpgOutputFields;
	
	/**
	 * 初始化程式物件
	 * @param as400 AS400主機
	 * @param rpgProgramName RPG程式名稱
	 */
	public void init(AS400 as400, String rpgProgramName) {
		this.setAS400(as400);
		this.setRpgProgramName(rpgProgramName);
		this.setRpgInputFields(new ArrayList<>());
		this.setRpgOutputFields(new ArrayList<>());
	}	

	/**
	 * 轉換物件為RPG輸入欄位
	 * @param object 物件
	 * @throws Exception
	 */
	@Override
	public void convert(Object object) throws Exception {
		// New lists make a second convert start over instead of appending to fields left from an
		// earlier object.
		this.setRpgInputFields(new ArrayList<>());
		this.setRpgOutputFields(new ArrayList<>());
		for (Field field : object.getClass().getDeclaredFields()) {
			RpgParamProp rpgParamProp = field.getAnnotation(RpgParamProp.class);
			if (rpgParamProp != null) {
				field.setAccessible(true);
				RpgField<?> rpgField = null;
				if (getTargetType(field).equals(String.class)) {
					// A null String becomes "", so the field still gets encoded byte values of the
					// declared length.
					rpgField = new RpgField<String>(field.getName(), field.get(object) == null ? "" : (String) field.get(object), rpgParamProp.length());
				}
				else if (getTargetType(field).equals(BigDecimal.class)) {
					// A null BigDecimal becomes zero, encoded as zoned or packed according to the
					// annotation's decimalType.
					rpgField = new RpgField<BigDecimal>(field.getName(), field.get(object) == null ? BigDecimal.ZERO : (BigDecimal) field.get(object), rpgParamProp.length(), rpgParamProp.scale(), rpgParamProp.decimalType(), RpgField.PARAM_TYPE_INPUT);
				}
				else {
					// Other types keep their raw value, and because setValue encodes only String
					// and BigDecimal, their byte values stay null.
					rpgField = new RpgField<Object>(field.getName(), field.get(object), rpgParamProp.length());
				}
				// The String and Object branches used the zoned default, so the annotation's
				// decimalType is applied here for later decoding.
				rpgField.setDecimalType(rpgParamProp.decimalType());
				// Only isOutput changes the type; otherwise it stays input, since setParamType
				// turns anything but output into input.
				if (rpgParamProp.isOutput()) {
					rpgField.setParamType(RpgField.PARAM_TYPE_OUTPUT);
				}
				// Every annotated field goes into both lists, whether marked as output or not.
				this.getRpgInputFields().add(rpgField);
				this.getRpgOutputFields().add(rpgField);
			}
		}
	}

	/**
	 * 呼叫AS400 RPG程式
	 * @return 是否正常 true--正常完成 false--未正常完成
	 * @throws Exception
	 */
	@Override
	public boolean callProgram() throws Exception {

		ProgramCall pgmCall = new ProgramCall(this.getAS400());
		// The listener only logs the server job's status on completion; lookup failures are
		// printed rather than thrown, so they never fail the call.
		pgmCall.addActionCompletedListener(new ActionCompletedListener() {
			@Override
			public void actionCompleted(ActionCompletedEvent event) {
				ProgramCall eventSource = (ProgramCall) event.getSource();
				try {
					logger.info("[actionCompleted] eventSource.jobStatus=" + eventSource.getServerJob().getStatus() +
							", jobCompletionStatus=" + eventSource.getServerJob().getCompletionStatus());
				}
				catch (AS400SecurityException | ErrorCompletingRequestException | InterruptedException | IOException | ObjectDoesNotExistException e) {
					e.printStackTrace();
				}
			}
		});
		
		// One parameter per field, built from its parameter type, encoded bytes and length as the
		// output size.
		ProgramParameter[] paramList = new ProgramParameter[this.getRpgInputFields().size()];		 
		for (int i = 0; i < this.getRpgInputFields().size(); i++) {			
			paramList[i] = new ProgramParameter(this.getRpgInputFields().get(i).getParamType(),
						this.getRpgInputFields().get(i).getByteValues(), this.getRpgInputFields().get(i).getLength());
		}
		pgmCall.setProgram(this.getRpgProgramName(), paramList);
		logger.info(this.getAS400() + ", [callProgram] before " + rpgProgramName + " pgmCall.getServerJob()=" + pgmCall.getServerJob());
		boolean result = pgmCall.run();
		logger.info(this.getAS400() + ", [callProgram] after " + rpgProgramName + " pgmCall.getServerJob()=" + pgmCall.getServerJob());
		if (!result) {
			// On failure the host messages are kept for callers and logged one by one, and the
			// fields keep their pre-call values.
			this.setMessageList(pgmCall.getMessageList());
			logger.error("[callProgram] error, got message. " + rpgProgramName + " jobStatus=" + pgmCall.getServerJob().getStatus());
			for (int i = 0; i < this.getMessageList().length; i++) {
				AS400Message as400Message = this.getMessageList()[i];
				logger.error("[callProgram] " + rpgProgramName + " msgId=" + as400Message.getID() + ", msgText=" + as400Message.getText());
			}
		}
		else {
			// Index i in the output list matches paramList[i], so each field decodes its own
			// parameter's output through setByteValues, by the type of its current value.
			for (int i = 0; i < this.getRpgOutputFields().size(); i++) {
				this.getRpgOutputFields().get(i).setByteValues(paramList[i].getOutputData());
			}
		}
		return result;

	}
	
	/**
	 * 更新物件欄位值
	 * @param object 物件
	 * @throws Exception
	 */
	@Override
	public void revert(Object object) throws Exception {
		// Every declared field is compared by name with every output field, annotated or not; a
		// field whose decoded value is null is left unchanged.
		for (Field field : object.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			for (int i = 0; i < this.getRpgOutputFields().size(); i++) {
				if (this.getRpgOutputFields().get(i).getName().equals(field.getName()) &&
						this.getRpgOutputFields().get(i).getValue() != null) {
					logger.debug("i=" + i + ", fieldName=" + this.getRpgOutputFields().get(i).getName() + ", getRpgOutputFields().get(i).getValue()=" + this.getRpgOutputFields().get(i).getValue());
					field.set(object, this.getRpgOutputFields().get(i).getValue());
					logger.debug("i=" + i + ", fieldName=" + field.getName() + ", field.get(object)=" + field.get(object));
				}
			}
		}
	}

	/**
	 * 取得RPG程式名稱
	 * @return RPG程式名稱
	 */
	@Override
	public String getRpgProgramName() {
		return rpgProgramName;
	}

	/**
	 * 設定RPG程式名稱
	 * @param rpgProgramName  RPG程式名稱
	 */
	@Override
	public void setRpgProgramName(String rpgProgramName) {
		this.rpgProgramName = rpgProgramName;
	}

	/**
	 * 取得RPG輸入欄位
	 * @return RPG輸入欄位
	 */
	public List<RpgField<?>> getRpgInputFields() {
		return rpgInputFields;
	}

	/**
	 * 設定RPG輸入欄位
	 * @param rpgFields RPG輸入欄位
	 */
	public void setRpgInputFields(List<RpgField<?>> rpgFields) {
		this.rpgInputFields = rpgFields;
	}

	/**
	 * 取得RPG輸出欄位
	 * @return RPG輸出欄位
	 */
	public List<RpgField<?>> getRpgOutputFields() {
		return rpgOutputFields;
	}

	/**
	 * 設定RPG輸出欄位
	 * @param rpgOutputFields RPG輸出欄位
	 */
	public void setRpgOutputFields(List<RpgField<?>> rpgOutputFields) {
		this.rpgOutputFields = rpgOutputFields;
	}

}
