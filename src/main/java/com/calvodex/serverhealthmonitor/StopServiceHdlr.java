/*
 * Sends a control code to an open service. encode_in writes the service handle and then the code
 * as a 32-bit value. decode_out writes the resulting status into the caller's status object before
 * reading the return code, so the caller keeps that object to see the state after the control.
 */
package com.calvodex.serverhealthmonitor;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.dcerpc.rpc;

/**
 * DCERPC message for sending a control code to a service; control 1 stops it.
 */
public class StopServiceHdlr extends DcerpcMessage {
    public int retval;
    public rpc.policy_handle handle;
    public int control;
    public Svcctl.service_status status;

    public StopServiceHdlr(rpc.policy_handle handle, int control, Svcctl.service_status status) {
        this.handle = handle;
        this.control = control;
        this.status = status;
        ptype = 0;
    }

    @Override
    public int getOpnum() { return 0x01; }

    @Override
    public void encode_in(NdrBuffer _dst) throws NdrException {
        handle.encode(_dst);
        // The code follows the handle, and this order must match the server's request layout.
        _dst.enc_ndr_long(control);
    }

    @Override
    public void decode_out(NdrBuffer _src) throws NdrException {
        status.decode(_src);
        retval = _src.dec_ndr_long();
    }
}
