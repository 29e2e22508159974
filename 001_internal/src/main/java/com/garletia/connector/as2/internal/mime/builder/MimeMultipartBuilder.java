/*
 * Joins a list of parts into one multipart body. Parts are collected through withMimePart. build()
 * draws a fresh boundary identifier, derives the delimiter strings, composes the content as a
 * chain of streams and adds the boundary parameter to the Content-Type already set on the builder.
 * Subclasses change the body layout by overriding composeContent, which reads the delimiters that
 * build() sets just before calling it.
 */
package com.garletia.connector.as2.internal.mime.builder;

import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.mime.MimePartInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mime MultiPart Builder
 * Class responsible for building a composite MimePart consisting of multiple MimeParts
 */
public class MimeMultipartBuilder extends MimePartBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(MimeMultipartBuilder.class);

  final static String BOUNDARY_MARKER = "--";
  final static String CRLF = "\r\n";

  List<MimePart> mimeParts = new ArrayList<>();

  String boundaryIdentifier;
  String boundary;
  String boundaryEnd;

  BoundaryIdentifierGeneratorFactory boundaryIdentifierGeneratorFactory = new BoundaryIdentifierGeneratorFactory();

  public MimeMultipartBuilder withBoundaryIdentifierGeneratorFactory(BoundaryIdentifierGeneratorFactory boundaryIdentifierGeneratorFactory) {
    this.boundaryIdentifierGeneratorFactory = boundaryIdentifierGeneratorFactory;
    return this;
  }

  /**
   * Null parts are skipped, so they neither appear in the body nor count in the part list.
   */
  public MimeMultipartBuilder withMimePart(MimePart mimePart) {
    if (mimePart != null) {
      mimeParts.add(mimePart);
    }
    return this;
  }

  @Override
  public MimePart build() {
    LOGGER.trace("Building Mime Multipart");
    MimePart multipart = new MimePart();

    boundaryIdentifier = boundaryIdentifierGeneratorFactory.getInstance().generateBoundaryIdentifier();
    // Each delimiter begins with CRLF, so the line break ending a part's body belongs to the
    // delimiter; both must be set before composeContent runs.
    boundary = CRLF + BOUNDARY_MARKER + boundaryIdentifier + CRLF;
    boundaryEnd = CRLF + BOUNDARY_MARKER + boundaryIdentifier + BOUNDARY_MARKER + CRLF;

    content = composeContent();
    headers.setContentType(String.format("%s; boundary=\"%s\"", headers.getContentType(), boundaryIdentifier));
    LOGGER.debug(String.format("Mime Multipart ContentType is %s", headers.getContentType()));

    multipart.setBoundaryIdentifier(boundaryIdentifier);
    multipart.setMimeParts(mimeParts);
    multipart.setHeaders(headers);
    multipart.setContent(content);

    return multipart;
  }

  /**
   * Lays out the body as a chain of streams: with identifier X and two parts it reads CRLF--X
   * CRLF, part one, CRLF--X CRLF, part two, CRLF--X-- CRLF. With no parts it holds only the
   * closing delimiter.
   */
  protected InputStream composeContent() {
    Vector<InputStream> allTheStreams = new Vector<>();

    for (MimePart mimePart : mimeParts) {
      allTheStreams.add(new ByteArrayInputStream(boundary.getBytes()));
      allTheStreams.add(new MimePartInputStream(mimePart));
    }

    allTheStreams.add(new ByteArrayInputStream(boundaryEnd.getBytes()));
    return new SequenceInputStream(allTheStreams.elements());
  }

}
