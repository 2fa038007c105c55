package de.renrator.exceptions;

/**
 * thrown by the library when a reader function can not be started or carried out
 */
public class MssException extends Exception
{
    public MssException(String message) {
        super(message);
    }
}
