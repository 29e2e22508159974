package com.garletia.connector.as2.internal.receive;

import com.garletia.connector.as2.internal.error.DispositionType;
import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.mime.builder.AS2MDNBuilder;

import java.io.InputStream;

/**
 * Receives the outcome of a ReceiveHandler. The receiver of the content stream closes it.
 */
public interface ReceiveHandlerCallback {

  /**
   * A message answered with a synchronous MDN, on success or on a fault (then the disposition
   * tells the error). The MDN is built with mdnBuilder.build().
   */
  void notifySyncMDNResult(InputStream content, SignedMimeMessageAttributes signedMimeMessageAttributes,
                           DispositionType dispositionType, MimePart receivedMimePart, AS2MDNBuilder mdnBuilder);

  /**
   * A message received without an MDN request.
   */
  void notifyNoMDNResult(InputStream content, SignedMimeMessageAttributes signedMimeMessageAttributes,
                         MimePart receivedMimePart, AS2MDNBuilder mdnBuilder);

  /**
   * A fault while receiving a message that asked for no MDN. The part is null when parsing failed.
   */
  void notifyError(Throwable exception, MimePart receivedMimePart);
}
