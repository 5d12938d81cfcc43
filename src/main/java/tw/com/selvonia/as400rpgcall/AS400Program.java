/*
 * Declares a three-step program call over an AS400 connection: convert loads a bean, callProgram
 * runs and reports success, and revert writes results back, with host messages kept alongside.
 */
package tw.com.selvonia.as400rpgcall;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;

public interface AS400Program {

	public AS400 getAS400();
	
	public void setAS400(AS400 as400);
	
	public AS400Message[] getMessageList();
	
	public void setMessageList(AS400Message[] messageList);
	
	public void convert(Object object) throws Exception;
	
	public boolean callProgram() throws Exception;
	
	public void revert(Object object) throws Exception;
	
}
