/*
 * A DCE/RPC request message that sends a policy handle, three integer settings and a series of
 * optional strings, and reads back a tag id and a status value. The caller fills it through the
 * constructor. The RPC layer then calls encode_in to marshal the request and decode_out to set
 * tag_id and retval from the reply, and getOpnum picks operation 11. The public fields hold the
 * inputs and, once the reply is decoded, the outputs.
 */
package com.calvodex.serverhealthmonitor;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.dcerpc.rpc;

public class ChangeStartupTypeHdlr extends DcerpcMessage{


    public  rpc.policy_handle handle;//struct_rpc_policy_handle
    public int service_type;// int
    public int start_type;// int
    public int error_control;// int
    public String binary_path_name;// string;
    public String load_order_group;// string;
    public int tag_id ;// int
    public String dependencies;// string;
    public String service_start_name;// string;
    public String password;// string;
    public String displayname;// string;
    public String binary_path_name1 = null;// string;
    public String load_order_group1 = null;// string;
    public String dependencies1 = null;// string;
    public String service_start_name1 = null;// string;
    public String password1 = null;// string;
    public String displayname1 = null;// string;
    /**
     * Status from the reply; it is only set after decode_out has run.
     */
    public int retval;

    /**
     * All bits are set, so as a Java int this is -1, and enc_ndr_long writes it as the 32-bit
     * value 0xFFFFFFFF.
     */
    public static final int SERVICE_NO_CHANGE = 0xFFFFFFFF;

    // The last six arguments are ignored; the second set of strings is always sent as null.
    public ChangeStartupTypeHdlr(rpc.policy_handle handle, int service_type, int start_type, int error_control, String binary_path_name, String load_order_group, int tag_id, String dependencies, String service_start_name, String password, String displayname, String binary_path_name1, String load_order_group1, String dependencies1, String service_start_name1, String password1, String displayname1)
    {
        this.handle = handle;
        this.service_type = service_type;
        this.start_type = start_type;
        this.error_control = error_control;
        this.binary_path_name = binary_path_name;
        this.load_order_group = load_order_group;
        this.tag_id = tag_id;
        this.dependencies = dependencies;
        this.service_start_name = service_start_name;
        this.password = password;
        this.displayname = displayname;
        // These six are nulled whatever the caller passed, so encode_in always writes a zero
        // referent for each of them and no string data.
        this.binary_path_name1 = null;
        this.load_order_group1 = null;
        this.dependencies1 = null;
        this.service_start_name1 = null;
        this.password1 = null;
        this.displayname1 = null;
        // Packet type 0 marks the message as a request PDU.
        ptype = 0;
    }


    @Override
    public void encode_in(NdrBuffer NdrBuffer) throws NdrException {
        // NDR carries no field tags, so this write order is the wire layout: the handle, then the
        // three integers, then each string slot.
        handle.encode(NdrBuffer);
        NdrBuffer.enc_ndr_long(service_type);
        NdrBuffer.enc_ndr_long(start_type);
        NdrBuffer.enc_ndr_long(error_control);
        // Each optional string is a referent followed by its data only when the string is
        // non-null. The reader uses the referent to decide whether string data follows, so writing
        // data for a null, or skipping it for a non-null, would shift every later field.
        NdrBuffer.enc_ndr_referent(binary_path_name,1);
        if(binary_path_name != null){
            NdrBuffer.enc_ndr_string(binary_path_name);
        }
        NdrBuffer.enc_ndr_referent(load_order_group,1);
        if(load_order_group != null){
            NdrBuffer.enc_ndr_string(load_order_group);
        }
        NdrBuffer.enc_ndr_referent(dependencies,1);
        if(dependencies != null){
            NdrBuffer.enc_ndr_string(dependencies);
        }
        NdrBuffer.enc_ndr_referent(service_start_name,1);
        if(service_start_name != null){
            NdrBuffer.enc_ndr_string(service_start_name);
        }
        NdrBuffer.enc_ndr_referent(password,1);
        if(password != null){
            NdrBuffer.enc_ndr_string(password);
        }
        NdrBuffer.enc_ndr_referent(displayname,1);
        if(displayname != null){
            NdrBuffer.enc_ndr_string(displayname);
        }
        NdrBuffer.enc_ndr_referent(binary_path_name1,1);
        if(binary_path_name1!= null){
            NdrBuffer.enc_ndr_string(binary_path_name1);
        }
        NdrBuffer.enc_ndr_referent(load_order_group1,1);
        if(load_order_group1 != null){
            NdrBuffer.enc_ndr_string(load_order_group1);
        }
        NdrBuffer.enc_ndr_referent(dependencies1,1);
        if(dependencies1 != null){
            NdrBuffer.enc_ndr_string(dependencies1);
        }
        NdrBuffer.enc_ndr_referent(service_start_name1,1);
        if(service_start_name1 != null){
            NdrBuffer.enc_ndr_string(service_start_name1);
        }
        NdrBuffer.enc_ndr_referent(password1,1);
        if(password1 != null){
            NdrBuffer.enc_ndr_string(password1);
        }
        NdrBuffer.enc_ndr_referent(displayname1,1);
        if(displayname1!= null){
            NdrBuffer.enc_ndr_string(displayname1);
        }

    }


    @Override
    public void decode_out(NdrBuffer NdrBuffer) throws NdrException {

        // The reply puts the tag id before the status, so these reads must stay in this order;
        // tag_id is overwritten with the value from the reply.
        tag_id = NdrBuffer.dec_ndr_long();
        retval = NdrBuffer.dec_ndr_long();

    }

    @Override
    public int getOpnum() {
        // Operation number 11, sent in the request header to select the remote procedure.
        return 0x000b;
    }
}
