/*
 * Encodes a svcctl start-service request, operation 0x13, from a service handle and an optional
 * list of argument strings, and decodes only the returned status.
 */
package com.calvodex.serverhealthmonitor;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.dcerpc.rpc;

/**
 * DCERPC message for starting a service.
 */
public class StartServiceHdlr extends DcerpcMessage{
	public int retval;
	public rpc.policy_handle handle;
	public int num_service_args;
	public String[] service_arg_vectors;

	public StartServiceHdlr(rpc.policy_handle handle, int num_service_args,
			String[] service_arg_vectors) {
		super();
		this.handle = handle;
		this.num_service_args = num_service_args;
		this.service_arg_vectors = service_arg_vectors;
		// ptype 0 marks the message as a request.
		ptype = 0;
	}

	public int getOpnum() { return 0x13; }
	public void encode_in( NdrBuffer _dst ) throws NdrException {
		handle.encode( _dst );
		_dst.enc_ndr_long( num_service_args );
		
		// A null array writes a null referent and skips the array body.
		_dst.enc_ndr_referent( this.service_arg_vectors, 1 );
		
		if ( this.service_arg_vectors != null ) {
			// num_service_args is the array's conformance count; two arguments give count 2, two
			// string referents, then two strings.
			int service_arg_vectorss = this.num_service_args;
			_dst.enc_ndr_long( service_arg_vectorss );
			{ int _arr_size = service_arg_vectorss;
			for ( int i = 0; i < _arr_size; i++ ) {
				_dst.enc_ndr_referent( this.service_arg_vectors[ i ], 1 );
			}
			}
			{ int _arr_size = service_arg_vectorss;
			// Strings follow all the pointers; null entries keep a null referent and write no
			// string.
			for ( int i = 0; i < _arr_size; i++ ) {
				if ( service_arg_vectors[ i ] != null ) {
					_dst.enc_ndr_string( this.service_arg_vectors[ i ] );
				}
			}
			}
		}
	}
	public void decode_out( NdrBuffer _src ) throws NdrException {
		retval = _src.dec_ndr_long();
	}
}
