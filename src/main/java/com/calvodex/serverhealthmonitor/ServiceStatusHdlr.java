/*
 * Carries one service-status query: encode_in writes only the service's policy handle. decode_out
 * fills the caller's status object in place and then reads the 32-bit return code. So handle and
 * status must be non-null, and status is read only after the exchange.
 */
package com.calvodex.serverhealthmonitor;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.dcerpc.rpc;

/**
 * DCERPC message for querying the current status of a service.
 */
public class ServiceStatusHdlr extends DcerpcMessage {
    public int retval;
    public rpc.policy_handle handle;
    public Svcctl.service_status status;

    public ServiceStatusHdlr(rpc.policy_handle handle, Svcctl.service_status status) {
        this.handle = handle;
        this.status = status;
        // A ptype of 0 marks a DCERPC request packet.
        ptype = 0;
    }

    @Override
    public int getOpnum() { return 0x06; }

    @Override
    public void encode_in(NdrBuffer _dst) throws NdrException {
        handle.encode(_dst);
    }

    @Override
    public void decode_out(NdrBuffer _src) throws NdrException {
        status.decode(_src);
        retval = _src.dec_ndr_long();
    }
}
