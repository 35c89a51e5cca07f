package org.allenex.client;

import java.nio.ByteBuffer;
import java.util.List;

import org.allenex.exceptions.ActionException;

/**
 * rows and causes are set only by the per-row constructor and stay null otherwise.
 */
public class IndexException extends ActionException {

  private List<ByteBuffer> rows;
  private List<Throwable> causes;

  public IndexException(String reason) {
    super(reason);
  }

  public IndexException(String reason, Throwable cause) {
    super(reason, cause);
  }

  /**
   * Constructor for remote failures on specific rows.
   *
   * @param rows   The rows which failed
   * @param causes The causes of failures
   */
  public IndexException(List<ByteBuffer> rows, List<Throwable> causes) {
    // This form carries the REMOTE_ERROR code instead of a message.
    super(ActionException.ErrorCode.REMOTE_ERROR);
    this.rows = rows;
    this.causes = causes;
  }

  public List<ByteBuffer> getRows() {
    return rows;
  }

  public List<Throwable> getCauses() {
    return causes;
  }
}
