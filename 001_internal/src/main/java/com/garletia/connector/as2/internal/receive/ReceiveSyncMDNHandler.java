/*
 * Supplies the synchronous-receipt behaviour for the hooks that ReceiveHandler declares. On a
 * result it configures an AS2MDNBuilder from the request keys, message info, disposition and
 * processed flag. It then passes that builder, with the content, to the callback's sync-MDN entry.
 * Error handling is not overridden here, so it stays as ReceiveHandler defines it.
 */
package com.garletia.connector.as2.internal.receive;

import com.garletia.connector.as2.internal.error.DispositionType;
import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.mime.builder.AS2MDNBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specialization for handling scenarios where the MDN is sent as a synchronous response to the original AS2 request.
 *
 */
public class ReceiveSyncMDNHandler extends ReceiveHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReceiveSyncMDNHandler.class);

  /**
   * The builder is only configured here and no MDN is produced in this method, so building is left
   * to the callback. Its receipt-delivery option comes from the override below, so for this class
   * it is false.
   */
  @Override
  protected void notifyResultMDN(RequestKeyStore requestKeyStore, ReceiveHandlerCallback callback,
                                 ReceivedMessageInfo messageInfo,
                                 SignedMimeMessageAttributes signedMimeMessageAttributes, DispositionType dispositionType,
                                 boolean processed, MimePart receivedMimePart) {
    LOGGER.debug("Building MDN. Information is required");
    AS2MDNBuilder mdnBuilder = new AS2MDNBuilder(useSourceIdForMdnResponse, useServerInfoForMdnResponse)
        .withRequestKeyStore(requestKeyStore)
        .withBoundaryIdentifierGeneratorFactory(getBoundaryIdentifierGeneratorFactory())
        .withReceiveMessageInfo(messageInfo).withDispositionType(dispositionType).withProcessed(processed).withHeaders(true)
        .withReceiptDeliveryOption(shouldAddReceiptDeliveryOption());

    callback.notifySyncMDNResult(messageInfo.getContent(), signedMimeMessageAttributes, dispositionType, receivedMimePart,
                                 mdnBuilder);
  }

  /**
   * Returns false because the MDN goes back on the same HTTP exchange rather than to a separate
   * delivery target.
   */
  @Override
  protected boolean shouldAddReceiptDeliveryOption() {
    LOGGER.debug("MDN is Sync so ReceiptDeliveryOption will not be added.");
    return false;
  }
}
