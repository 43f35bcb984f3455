/*
 * NDR structure for one service entry: two name pointers followed by seven 32-bit status values.
 * decode treats the pointers as byte offsets into the deferred buffer and reads the names from
 * there as UTF-16LE text. encode writes the names inline, followed by the status values.
 */
package com.calvodex.serverhealthmonitor;

import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.dcerpc.ndr.NdrObject;

public class EnumServiceStatus extends NdrObject {
    //enum_service_status
    public String service_name;
    public String display_name;
    public Svcctl.service_status status;

    public static final int SERVICE_STOPPED = 1;
    public static final int SERVICE_RUNNING = 4;
    public static final int SERVICE_STATE_ALL = 3;

    @Override
    public void encode(NdrBuffer dst) throws NdrException {
        dst.align(4);
        dst.enc_ndr_string(service_name);
        dst.enc_ndr_string(display_name);
        dst.enc_ndr_long(status.service_type);
        dst.enc_ndr_long(status.current_state);
        dst.enc_ndr_long(status.controls_accepted);
        dst.enc_ndr_long(status.win32_exit_code);
        dst.enc_ndr_long(status.service_specific_exit_code);
        dst.enc_ndr_long(status.check_point);
        dst.enc_ndr_long(status.wait_hint);
    }
    @Override
    public void decode(NdrBuffer src) throws NdrException {

        src.align(4);
        // These pointer values are used as byte offsets into src.deferred.buf, not as referent
        // ids.
        int ServiceNamePtr = src.dec_ndr_long();
        int DisplayNamePtr= src.dec_ndr_long();
        // A reused object keeps its existing status instance, and every field of it is
        // overwritten.
        if (status == null) {
            status = new Svcctl.service_status();
        }
        status.service_type = src.dec_ndr_long();
        status.current_state = src.dec_ndr_long();

        status.controls_accepted = src.dec_ndr_long();
        status.win32_exit_code = src.dec_ndr_long();
        status.service_specific_exit_code = src.dec_ndr_long();
        status.check_point = src.dec_ndr_long();
        status.wait_hint = src.dec_ndr_long();

         // Each name is the NUL-terminated UTF-16LE string at its offset in the deferred buffer
         if(ServiceNamePtr != 0)
         {
               NdrBuffer Cur_Buff = src.deferred;
               try
               {
                 service_name = readString(Cur_Buff.buf, ServiceNamePtr);
               }
               catch (Exception e)
               {
                   // A bad offset leaves the literal text "null" in the field, not a Java null.
                   service_name = "null";

                }
         }
         if(DisplayNamePtr != 0){

                   NdrBuffer Cur_Buff = src.deferred;
                   try
                   {
                         display_name = readString(Cur_Buff.buf, DisplayNamePtr);
                   }
                  catch (Exception e)
                  {
                         display_name = "null";

                   }
         }
    }

    private static String readString(byte[] buf, int offset) {
        // Scans two bytes at a time from offset until it meets a zero pair or the end of the
        // buffer. For example, bytes 41 00 42 00 00 00 read from offset 0 stop with end at 4 and
        // give "AB". With no terminator, a 5-byte buffer stops with end at 4 and uses 4 bytes.
        int end = offset;
        while (end + 1 < buf.length && (buf[end] != 0 || buf[end + 1] != 0)) {
            end += 2;
        }
        return new String(buf, offset, end - offset, java.nio.charset.StandardCharsets.UTF_16LE);
    }

}
