package com.prilaren.CVCHopperClient;

interface ICVCHopperClientService {
	boolean sendMessage(String message, String variable);
}
