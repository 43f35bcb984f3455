/*
 * Defines the service-manager requests as jcifs DcerpcMessage subclasses. Each has its opnum, an
 * encode_in that writes the request arguments in wire order, and a decode_out that reads the reply
 * into public fields. Output handles and status objects are supplied by the caller and filled in
 * place, so one call's handle feeds the next. OpenSCManager yields the manager handle that
 * OpenService and EnumServicesStatus take, and OpenService yields the service handle that
 * DeleteService and the status and control messages take. retval holds each call's 32-bit result,
 * which the tests expect to be 0 on success.
 */
package com.calvodex.serverhealthmonitor;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.dcerpc.ndr.NdrObject;
import jcifs.dcerpc.rpc;

/**
 * DCERPC messages of the service control manager interface (svcctl, MS-SCMR) that the app sends
 * over \pipe\svcctl.
 */
public class Svcctl {

    /**
     * Interface identifier and version, in the form uuid:major.minor.
     */
    public static String getSyntax() {
        return "367abb81-9844-35f1-ad32-98f038001003:2.0";
    }

    /**
     * Access masks are sent unchanged in a request's access_mask field; the tests open the manager
     * with SC_MANAGER_ALL_ACCESS.
     */
    public static final int SC_MANAGER_ALL_ACCESS = 0x000F003F;
    public static final int SERVICE_ALL_ACCESS = 0x000F01FF;
    public static final int SERVICE_QUERY_CONFIG = 0x00000001;
    public static final int SERVICE_CONFIG_DESCRIPTION = 1;

    /**
     * Seven 32-bit fields, 28 bytes after 4-byte alignment. encode and decode must keep this exact
     * order. The tests' 36-byte enumeration records place these 28 bytes after two 4-byte string
     * offsets.
     */
    public static class service_status extends NdrObject {
        public int service_type;
        public int current_state;
        public int controls_accepted;
        public int win32_exit_code;
        public int service_specific_exit_code;
        public int check_point;
        public int wait_hint;

        @Override
        public void encode(NdrBuffer dst) throws NdrException {
            // Aligning first pads the buffer to a 4-byte boundary, so a status that follows a
            // shorter field still lands where the reader expects it.
            dst.align(4);
            dst.enc_ndr_long(service_type);
            dst.enc_ndr_long(current_state);
            dst.enc_ndr_long(controls_accepted);
            dst.enc_ndr_long(win32_exit_code);
            dst.enc_ndr_long(service_specific_exit_code);
            dst.enc_ndr_long(check_point);
            dst.enc_ndr_long(wait_hint);
        }

        @Override
        public void decode(NdrBuffer src) throws NdrException {
            src.align(4);
            service_type = src.dec_ndr_long();
            current_state = src.dec_ndr_long();
            controls_accepted = src.dec_ndr_long();
            win32_exit_code = src.dec_ndr_long();
            service_specific_exit_code = src.dec_ndr_long();
            check_point = src.dec_ndr_long();
            wait_hint = src.dec_ndr_long();
        }
    }

    public static class OpenSCManager extends DcerpcMessage {
        public int retval;
        public String machine_name;
        public String database_name;
        public int access_mask;
        public rpc.policy_handle handle;

        public OpenSCManager(String machine_name, String database_name, int access_mask, rpc.policy_handle handle) {
            this.machine_name = machine_name;
            this.database_name = database_name;
            this.access_mask = access_mask;
            this.handle = handle;
            ptype = 0;
        }

        @Override
        public int getOpnum() { return 0x0f; }

        @Override
        public void encode_in(NdrBuffer _dst) throws NdrException {
            // Each optional string is a referent marker, followed by the string only when it is
            // present. A null name writes just the null referent, as the tests do for
            // database_name.
            _dst.enc_ndr_referent(machine_name, 1);
            if (machine_name != null) {
                _dst.enc_ndr_string(machine_name);
            }
            _dst.enc_ndr_referent(database_name, 1);
            if (database_name != null) {
                _dst.enc_ndr_string(database_name);
            }
            _dst.enc_ndr_long(access_mask);
        }

        @Override
        public void decode_out(NdrBuffer _src) throws NdrException {
            // Fills the caller's policy_handle, which then becomes the input of OpenService and
            // EnumServicesStatus.
            handle.decode(_src);
            retval = _src.dec_ndr_long();
        }
    }

    public static class OpenService extends DcerpcMessage {
        public int retval;
        public rpc.policy_handle scmanager_handle;
        public String service_name;
        public int access_mask;
        public rpc.policy_handle handle;

        public OpenService(rpc.policy_handle scmanager_handle, String service_name, int access_mask, rpc.policy_handle handle) {
            this.scmanager_handle = scmanager_handle;
            this.service_name = service_name;
            this.access_mask = access_mask;
            this.handle = handle;
            ptype = 0;
        }

        @Override
        public int getOpnum() { return 0x10; }

        @Override
        public void encode_in(NdrBuffer _dst) throws NdrException {
            scmanager_handle.encode(_dst);
            // service_name is written as a plain string with no referent, so it must be non-null.
            // An unknown name comes back as a nonzero retval (1060 in the tests) rather than as an
            // exception.
            _dst.enc_ndr_string(service_name);
            _dst.enc_ndr_long(access_mask);
        }

        @Override
        public void decode_out(NdrBuffer _src) throws NdrException {
            handle.decode(_src);
            retval = _src.dec_ndr_long();
        }
    }

    /**
     * The records land in service as raw bytes; a call with buf_size 0 only reports bytes_needed.
     */
    public static class EnumServicesStatus extends DcerpcMessage {
        public int retval;
        public rpc.policy_handle handle;
        public int service_type;
        public int state;
        /**
         * Capacity in bytes that the server may fill. The tests first send 0 and then the
         * bytes_needed that the first pass reports.
         */
        public int buf_size;
        /**
         * Reused when it is at least as long as the reply's array, so a buffer sized to
         * bytes_needed is filled directly. A shorter or null array is replaced by a fresh one, and
         * the caller's array is left untouched.
         */
        public byte[] service;
        public int bytes_needed;
        public int services_returned;
        public int resume_handle;

        public EnumServicesStatus(rpc.policy_handle handle, int service_type, int state, int buf_size, byte[] service, int bytes_needed, int services_returned, int resume_handle) {
            this.handle = handle;
            this.service_type = service_type;
            this.state = state;
            this.buf_size = buf_size;
            this.service = service;
            this.bytes_needed = bytes_needed;
            this.services_returned = services_returned;
            this.resume_handle = resume_handle;
            ptype = 0;
        }

        @Override
        public int getOpnum() { return 0x0e; }

        @Override
        public void encode_in(NdrBuffer _dst) throws NdrException {
            handle.encode(_dst);
            _dst.enc_ndr_long(service_type);
            _dst.enc_ndr_long(state);
            _dst.enc_ndr_long(buf_size);
            // Passing this, which is never null, writes a non-null referent for the resume-handle
            // pointer, followed by its value.
            _dst.enc_ndr_referent(this, 1);
            _dst.enc_ndr_long(resume_handle);
        }

        @Override
        public void decode_out(NdrBuffer _src) throws NdrException {
            // The reply starts with the array's byte count. Counts below 0 or over 0x40000
            // (262,144 bytes) are refused before anything is allocated.
            int size = _src.dec_ndr_long();
            if (size < 0 || size > 0x40000) {
                throw new NdrException("invalid array conformance");
            }
            if (service == null || service.length < size) {
                service = new byte[size];
            }
            // Bytes are copied one at a time and only the first size entries are overwritten; a
            // reused array keeps its old content beyond size.
            for (int i = 0; i < size; i++) {
                service[i] = (byte) _src.dec_ndr_small();
            }
            // With buf_size 0 the tests get services_returned 0, a nonzero retval, and in
            // bytes_needed the size to use for the second pass.
            bytes_needed = _src.dec_ndr_long();
            services_returned = _src.dec_ndr_long();
            // A zero referent means the server sent no resume handle, and the field then keeps the
            // value given to the constructor.
            if (_src.dec_ndr_long() != 0) {
                resume_handle = _src.dec_ndr_long();
            }
            retval = _src.dec_ndr_long();
        }
    }

    public static class DeleteService extends DcerpcMessage {
        public int retval;
        public rpc.policy_handle handle;

        public DeleteService(rpc.policy_handle handle) {
            this.handle = handle;
            ptype = 0;
        }

        @Override
        public int getOpnum() { return 0x02; }

        @Override
        public void encode_in(NdrBuffer _dst) throws NdrException {
            handle.encode(_dst);
        }

        @Override
        public void decode_out(NdrBuffer _src) throws NdrException {
            // The reply carries only the return code; the handle passed in is not changed.
            retval = _src.dec_ndr_long();
        }
    }
}
