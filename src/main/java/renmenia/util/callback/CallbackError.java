/*
 * Exception carrying a type tag and a message, built only through the static get factory because
 * the constructor is private.
 */
package renmenia.util.callback;

public class CallbackError extends Exception{
	
	private static final long serialVersionUID = -1948383262022238854L;
	public enum Type{
		ENTRY_NOT_FOUND;
	}
	
	private Type type;
	private String message;
	
	private CallbackError(Type type, String message){
		setType(type);
		setMessage(message);
	}
	
	private void setType(Type type){
		this.type = type;
	}
	
	private void setMessage(String message){
		this.message = message;
	}
	
	public Type getType(){
		return type;
	}
	
	/**
	 * Overrides Exception.getMessage to return the field stored here instead of a superclass
	 * detail message.
	 */
	public String getMessage(){
		return message;
	}
	
	public static final CallbackError get(Type type, String message){
		return new CallbackError(type, message);
	}
}
