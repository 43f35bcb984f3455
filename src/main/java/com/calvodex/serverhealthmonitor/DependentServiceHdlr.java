/*
 * A DCE/RPC request for operation 13 that sends a policy handle, a state value and a buffer size.
 * It then decodes a reply made of a counted byte array followed by three 32-bit values:
 * bytes_needed, services_returned and retval. The raw bytes are kept in service without further
 * parsing.
 */
package com.calvodex.serverhealthmonitor;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.dcerpc.rpc;

public class DependentServiceHdlr extends DcerpcMessage {


    public rpc.policy_handle handle;//struct_rpc_policy_handle
    public int state;
    public byte[] service;
    public int buf_size;
    public int bytes_needed;
    public int services_returned;
    public int retval;

    public DependentServiceHdlr(rpc.policy_handle handle, int state, byte[] service, int buf_size, int bytes_needed, int services_returned) {

        this.handle = handle;
        this.state = state;
        this.service = service;
        this.buf_size = buf_size;
        this.bytes_needed = bytes_needed;
        this.services_returned = services_returned;
        ptype =0;
    }
    @Override
    public void encode_in(NdrBuffer NdrBuffer) throws NdrException {
        handle.encode(NdrBuffer);
        NdrBuffer.enc_ndr_long(state);
        NdrBuffer.enc_ndr_long(buf_size);

    }
    @Override
    public void decode_out(NdrBuffer NdrBuffer) throws NdrException {
        int size = NdrBuffer.dec_ndr_long();
        // The array data starts here. advance moves the outer buffer past it, and derive reads the
        // bytes from the saved offset.
        int off = NdrBuffer.index;
        NdrBuffer.advance(1 * size);
        if(service == null){
            // The bound is checked only when this method allocates the array; for example, a count
            // of 65536 or a negative count is rejected.
            if(size < 0||size > 0xFFFF){
                throw new NdrException("invalid array conformance");
            }
            service = new byte[size];

        }
        NdrBuffer dec = NdrBuffer.derive(off);
        for(int i=0;i < size;i++){
            service[i] = (byte)dec.dec_ndr_small();
        }
        // These reads go through dec, which already stands just past the array bytes.
        bytes_needed = dec.dec_ndr_long();
        services_returned = dec.dec_ndr_long();
        retval = dec.dec_ndr_long();
    }
    @Override
    public int getOpnum() {
        return  0x000d;
    }
}
