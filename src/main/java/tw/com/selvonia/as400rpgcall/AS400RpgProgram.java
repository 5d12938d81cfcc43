/*
 * Adds an RPG program name, read and set, to the program-call contract.
 */
package tw.com.selvonia.as400rpgcall;

public interface AS400RpgProgram extends AS400Program {

	public String getRpgProgramName();
	
	public void setRpgProgramName(String rpgProgramName);
	
}
