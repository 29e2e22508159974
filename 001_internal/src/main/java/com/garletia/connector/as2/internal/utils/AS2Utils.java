/*
 * Reduces an MDNReport's Disposition entry to a short status code, returning the PROCESSED status
 * unless the disposition says otherwise.
 */
package com.garletia.connector.as2.internal.utils;

import com.garletia.connector.as2.internal.error.DispositionType;
import com.garletia.connector.as2.internal.mime.MDNReport;

public class AS2Utils {

  public static String getProcessedCodeFromMDNReport(MDNReport report) {
    String processedValue = DispositionType.PROCESSED.getStatus();

    if (report.getDispositionNotificationContent() != null && report.getDispositionNotificationContent().get("Disposition") != null) {
      // Index 1 of the Disposition values holds the status part; a status such as
      // "processed/error: authentication-failed" yields "authentication-failed", the text after
      // the first colon.
      String processedStatus = report.getDispositionNotificationContent().get("Disposition").get(1).trim();

      if (!processedStatus.endsWith(processedValue)) {
        processedValue = processedStatus.split(":")[1].trim();
      }
    }

    return processedValue;
  }
}
