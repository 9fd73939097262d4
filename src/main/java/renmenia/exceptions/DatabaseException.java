/*
 * Checked exception type with no members beyond those of Exception.
 */
package renmenia.exceptions;

public class DatabaseException extends Exception {
  
}
