/*
 * Wraps an existing MimePart in an S/MIME compressed-data part. build() puts fixed pkcs7-mime
 * headers on the inherited headers object. It then sets the content to a stream that feeds the
 * serialized source part through a CMS compressed-data generator using zlib, so compression
 * happens as the consumer reads. withMimePart must be called before build().
 */
package com.garletia.connector.as2.internal.mime.builder;

import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.mime.MimePartInputStream;
import com.garletia.connector.as2.internal.stream.OutputTransformationInputStream;

import java.io.IOException;

import org.bouncycastle.shaded.cms.CMSCompressedDataStreamGenerator;
import org.bouncycastle.shaded.cms.jcajce.ZlibCompressor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete instance for the Builder Pattern.
 * <p>
 * Sets header information and then produces a MimePart which can be streamed
 * on demand of the consumer.
 */
public class CompressedMimePartBuilder extends MimePartBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(CompressedMimePartBuilder.class);

  private static final String SMIME_COMPRESSED_MESSAGE = "S/MIME Compressed Message";
  private static final String NOT_ABLE_TO_COMPRESS_MIME_PART = "not able to compress mimepart";

  private MimePart mimePart;

  public CompressedMimePartBuilder withMimePart(MimePart mimePart) {
    this.mimePart = mimePart;
    return this;
  }

  @Override
  public MimePart build() {
    LOGGER.trace("Building Compressed MimePart...");

    final MimePart compressedMimePart = new MimePart();

    // Replaces any Content-Type, Content-Disposition or Content-Description already set on this
    // builder, while keeping the other inherited header values.
    headers.setContentType("application/pkcs7-mime; smime-type=compressed-data; name=\"smime.p7z\"");
    headers.setContentDisposition("attachment; filename=\"smime.p7z\"");
    headers.setContentDescription(SMIME_COMPRESSED_MESSAGE);

    compressedMimePart.setHeaders(headers);

    try {
      final MimePartInputStream mimePartInputStream = new MimePartInputStream(mimePart);
      CMSCompressedDataStreamGenerator cmsCompressedDataStreamGenerator = new CMSCompressedDataStreamGenerator();
      // The transformation opens the CMS generator on the output stream that
      // OutputTransformationInputStream provides, and the compressed bytes written there become
      // the readable content.
      compressedMimePart
          .setContent(new OutputTransformationInputStream(mimePartInputStream,
                                                          outputStream -> cmsCompressedDataStreamGenerator.open(outputStream,
                                                                                                                new ZlibCompressor())));
    } catch (IOException e) {
      // Only a fixed message is carried, without the IOException's own details.
      throw new AS2ExtensionException(NOT_ABLE_TO_COMPRESS_MIME_PART);
    }

    return compressedMimePart;
  }

}
