/*
 * Supplies the no-receipt behaviour for the hooks that ReceiveHandler declares. On a result it
 * hands the callback a bare AS2MDNBuilder set up with only the two response flags. On an error it
 * closes the incoming content through closeContentStream and then reports the exception. It also
 * reports that no receipt delivery option is wanted.
 */
package com.garletia.connector.as2.internal.receive;

import com.garletia.connector.as2.internal.error.DispositionType;
import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.mime.builder.AS2MDNBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specialization for handling scenarios where the AS2 client does not request an MDN.
 *
 */
public class ReceiveNoMDNHandler extends ReceiveHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReceiveNoMDNHandler.class);

  /**
   * The builder gets only the source-id and server-info flags, while the key store, disposition
   * type and processed flag are dropped, so the callback receives a builder that carries no
   * request data.
   */
  @Override
  protected void notifyResultMDN(RequestKeyStore requestKeyStore, ReceiveHandlerCallback callback,
                                 ReceivedMessageInfo messageInfo, SignedMimeMessageAttributes signedMimeMessageAttributes,
                                 DispositionType dispositionType, boolean processed, MimePart receivedMimePart) {
    LOGGER.debug("Building empty MDN. Information is not required");
    callback.notifyNoMDNResult(messageInfo.getContent(), signedMimeMessageAttributes, receivedMimePart,
                               new AS2MDNBuilder(useSourceIdForMdnResponse, useServerInfoForMdnResponse));
  }

  /**
   * No error MDN is built, and the disposition and key store go unused. closeContentStream runs
   * before the callback hears of the failure, so the callback should not read messageInfo's
   * content.
   */
  @Override
  protected void doErrorMdnResponse(RequestKeyStore requestKeyStore, ReceiveHandlerCallback callback,
                                    ReceivedMessageInfo messageInfo, DispositionType errorDisposition, MimePart receivedMimePart,
                                    Throwable exception) {
    LOGGER.debug("MDN is NOT required into doErrorMdnResponse");
    closeContentStream(messageInfo);
    callback.notifyError(exception, receivedMimePart);
  }

  /**
   * Returns false, since with no MDN there is nothing to deliver.
   */
  @Override
  protected boolean shouldAddReceiptDeliveryOption() {
    LOGGER.debug("There is no MDN so ReceiptDeliveryOption will not be added.");
    return false;
  }
}
