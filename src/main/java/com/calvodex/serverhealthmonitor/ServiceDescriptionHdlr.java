/*
 * Two NDR types for getting a service's description text. QueryServiceConfig2 is a request for
 * operation 39: it sends a handle, an info level and a buffer size, and gets back a counted byte
 * array, bytes_needed and a status. servicedescription is a structure whose single pointer is read
 * as a byte offset into a deferred buffer.
 */
package com.calvodex.serverhealthmonitor;

import java.nio.charset.StandardCharsets;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.dcerpc.ndr.NdrObject;
import jcifs.dcerpc.rpc;

public class ServiceDescriptionHdlr {
    public static class servicedescription extends NdrObject {
        public String description;

        @Override
        public void encode(NdrBuffer dst) throws NdrException {
            dst.enc_ndr_string(description);
        }

        @Override
        public void decode(NdrBuffer src) throws NdrException {
            // If reading the pointer fails, the error is swallowed and descPtr stays 0, so
            // description keeps its previous value.
            int descPtr = 0;
            try {
                descPtr = src.dec_ndr_long();
            } catch (java.lang.Exception e) {
            }
            if (descPtr != 0) {
                NdrBuffer cur = src.deferred;
                // An offset equal to the buffer length passes this check and yields an empty
                // string.
                if (descPtr < 0 || descPtr > cur.buf.length) {
                    throw new NdrException("invalid description offset");
                }
                // No terminator is searched for: every byte from the offset to the end of the
                // buffer is decoded, so any trailing zero bytes become NUL characters.
                description = new String(cur.buf, descPtr, cur.buf.length - descPtr, StandardCharsets.UTF_16LE);
            }
        }
    }

    public static class QueryServiceConfig2 extends DcerpcMessage {

        public rpc.policy_handle handle;//struct_rpc_policy_handle
        public int info_level;
        public byte[] service;
        public int buf_size;
        public int bytes_needed;
        public int retval;

        public QueryServiceConfig2(rpc.policy_handle handle, int info_level, byte[] service, int buf_size, int bytes_needed) {
            this.handle = handle;
            this.info_level = info_level;
            this.service = service;
            this.buf_size = buf_size;
            this.bytes_needed = bytes_needed;
            ptype = 0;
        }

        @Override
        public int getOpnum() {
            return 0x0027;
        }

        @Override
        public void encode_in(NdrBuffer NdrBuffer) throws NdrException {
            handle.encode(NdrBuffer);
            NdrBuffer.enc_ndr_long(info_level);
            NdrBuffer.enc_ndr_long(buf_size);
        }

        @Override
        public void decode_out(NdrBuffer NdrBuffer) throws NdrException {
            int size = NdrBuffer.dec_ndr_long();
            int off = NdrBuffer.index;
            NdrBuffer.advance(1 * size);
            if (service == null) {
                // Checked only when allocating: a negative count or one above 65535 is rejected.
                if (size < 0 || size > 0xFFFF) {
                    throw new NdrException("invalid array conformance");
                }
                service = new byte[size];
            }
            NdrBuffer dec = NdrBuffer.derive(off);
            for (int i = 0; i < size; i++) {
                service[i] = (byte) dec.dec_ndr_small();
            }
            bytes_needed = dec.dec_ndr_long();
            retval = dec.dec_ndr_long();
        }


    }

}
