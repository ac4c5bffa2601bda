package arc.mf.client;

import java.util.List;

/**
 * This class encapsulates an exception that originates from the service execution on the Mediaflux Server.
 */
public class ExServiceError extends Exception {

  private String _version; // version of the server that threw the exception
  private String _service; // name of the service that threw the exception
  private String _type; // type of the exception that was thrown
  private List<String> _scls; // list of super-classes of the exception
  private String _message; // exception message
  private String _stack; // stack trace

  /**
   * Constructor.
   * @param sversion
   * @param service
   * @param type
   * @param scls
   * @param message
   * @param stack
   */
  public ExServiceError(String sversion, String service, String type, List<String> scls, String message, String stack) {
    // The message also goes to the superclass, so getMessage() and message() return the same text.
    super(message);
    _version = sversion;
    _service = service;
    _type = type;
    _scls = scls;
    _message = message;
    // This is the server's trace as text. It is separate from the Java stack trace of this
    // exception object.
    _stack = stack;
  }

  /**
   * Identifies the server version that threw the exception.
   * 
   * @return
   */
  public String serverVersion() {
    return _version;
  }

  /**
   * Identifies the service that threw the exception
   * 
   * @return
   */
  public String service() {
    return _service;
  }

  /**
   * Identifies the type of the exception that was thrown
   * 
   * @return
   */
  public String type() {
    return _type;
  }

  /**
   * Returns all of the super-classes of the exception
   * @return
   */
  public List<String> superClasses() {
    return _scls;
  }

  /**
   * Retrieves the exception message.
   * 
   * @return
   */
  public String message() {
    return _message;
  }

  /**
   * Retrieves the stack trace.
   * 
   * @return
   */
  public String stack() {
    return _stack;
  }
}
