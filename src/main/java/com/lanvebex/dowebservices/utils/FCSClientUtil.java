package com.lanvebex.dowebservices.utils;

import com.matrixone.client.fcs.FcsClient;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invoke FCS Service
 *
 */
public class FCSClientUtil {

  private static final Logger _log = LoggerFactory.getLogger(FCSClientUtil.class);


    /**
     * Constructor
     */
    public FCSClientUtil() {
        _log.debug("ConversionAdminFCSClientUtils initialized");
    }


  /**
  * Post the data to the storage service
  *
  * @param format        format of the files to check in
  * @return String
  * @throws Exception
  */
  public String CheckinFile(String checkInTicket, String vaultName, List<File> fileList, String[] corelationID, String format) throws Exception{
      _log.debug("CheckinFile - STARTS");
    // Arguments go to checkin in the order vault name, then ticket, which is the reverse of this
    // method's parameters.
    return FcsClient.checkin(vaultName, checkInTicket, new ReportInputStreamSource(format, fileList, corelationID));
  }


}
