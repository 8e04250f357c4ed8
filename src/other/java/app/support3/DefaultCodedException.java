package app.support3;

/**
 * CodedException with the default code.
 */
public abstract class DefaultCodedException extends CodedException {
  /**
   * Code 0 matches no case, so stack trace and message behave normally.
   */
  protected DefaultCodedException() {
    super(CodedException.DEFAULT_CODE);
  }
}
