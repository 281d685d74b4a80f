/*
 * Checked exception that carries only a message text for failures.
 */
package me.dalvorix.app.exception;

public class VideoTonezException extends Exception{

	private static final long serialVersionUID = 3442059187952878059L;
	
	public VideoTonezException(String msg){
		super(msg);
	}

}
