/*
 * Two NDR types. ServiceStartupType is a request for operation 17: it sends a handle and a buffer
 * size, and copies back a fixed 36-byte block, bytes_needed and a status. queryserviceconfig is a
 * structure of nine 4-byte values whose pointer fields lead to strings in the deferred buffer.
 */
package com.calvodex.serverhealthmonitor;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.dcerpc.ndr.NdrObject;
import jcifs.dcerpc.rpc;

public class ServiceStartupTypeHdlr {
    public static class ServiceStartupType extends DcerpcMessage {

        public rpc.policy_handle handle;
        public byte[] service;
        public int buf_size;
        public int bytes_needed;
        public int retval;

        public ServiceStartupType(rpc.policy_handle handle, byte[] service, int buf_size, int bytes_needed)
        {
            this.handle = handle;
            this.service = service;
            this.buf_size = buf_size;
            this.bytes_needed = bytes_needed;
            // Packet type 0 marks the message as a request PDU.
            ptype =0;
        }

        @Override
        public int getOpnum() {
            return  0x0011;
        }

        @Override
        public void encode_in(NdrBuffer NdrBuffer) throws NdrException {
            handle.encode(NdrBuffer);
            NdrBuffer.enc_ndr_long(buf_size);
        }
        @Override
        public void decode_out(NdrBuffer NdrBuffer) throws NdrException {
            // 36 bytes is the size of the nine 4-byte values that queryserviceconfig.decode reads.
            // No count is read first, so the length never depends on buf_size or on the reply.
            int size = 36;
            if(service == null){
                service = new byte[size];
            }
            for(int i=0; i < size;i++){
                service[i] = (byte)NdrBuffer.dec_ndr_small();
            }
            bytes_needed = NdrBuffer.dec_ndr_long();
            retval = NdrBuffer.dec_ndr_long();
        }
    }

    public static class queryserviceconfig  extends NdrObject {
            //query service config
            public int service_type;
            public int start_type;
            public int error_control;
            public String binary_pathname;
            public String load_ordergroup;
            public int tag_id;
            public String dependencies;
            public String service_startname;
            public String display_name;

            @Override
            public void encode(NdrBuffer dst) throws NdrException {
                dst.align(4);
                dst.enc_ndr_long(service_type);
                dst.enc_ndr_long(start_type);
                dst.enc_ndr_long(error_control);
                dst.enc_ndr_string(binary_pathname);
                dst.enc_ndr_string(load_ordergroup);
                dst.enc_ndr_long(tag_id);
                dst.enc_ndr_string(dependencies);
                dst.enc_ndr_string(service_startname);
                dst.enc_ndr_string(display_name);
            }

            @Override
            public void decode(NdrBuffer src) throws NdrException {
                // The fixed part comes first: three integers, two pointers, the tag id, then three
                // more pointers. The reads must follow this order.
                src.align(4);
                service_type = src.dec_ndr_long();
                start_type = src.dec_ndr_long();
                error_control = src.dec_ndr_long();
                int BinPathPtr = src.dec_ndr_long();
                int LoadGroupPtr = src.dec_ndr_long();
                tag_id = src.dec_ndr_long();

                int DependPtr = src.dec_ndr_long();
                int ServiceStartPtr = src.dec_ndr_long();
                int DispnamePtr = src.dec_ndr_long();

                // All the strings come from the same deferred buffer, whose position moves on with
                // each read, so they must be read in field order. A zero pointer means no string
                // follows, and the field keeps its value.
                if (BinPathPtr != 0) {
                    NdrBuffer cur = src.deferred;
                    // dec_ndr_string reads the counted string at the deferred buffer's current
                    // position. The pointer value only tells whether a string is present.
                    binary_pathname = cur.dec_ndr_string();
                }
                if (LoadGroupPtr != 0) {
                    NdrBuffer cur = src.deferred;
                    load_ordergroup = cur.dec_ndr_string();
                }
                if (DependPtr != 0) {
                    NdrBuffer cur = src.deferred;
                    dependencies = cur.dec_ndr_string();
                }
                if (ServiceStartPtr != 0) {
                    NdrBuffer cur = src.deferred;
                    service_startname = cur.dec_ndr_string();
                }
                if (DispnamePtr != 0) {

                    NdrBuffer cur = src.deferred;
                    display_name = cur.dec_ndr_string();
                }

            }
        }
}
