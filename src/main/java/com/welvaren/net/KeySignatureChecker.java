/*
 * Checks a signature over the given text against the one public key built into the SDK. It
 * delegates to SignatureVerifier, so any failure gives false.
 */
package com.welvaren.net;

/**
 * 使用内置公钥校验签名
 */
public final class KeySignatureChecker {
	
	public static boolean verify(String data,String signature) {
		return SignatureVerifier.verify(data, signature, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDOCQX+KNGjDiMrGrLVz2Cwc3cpAWj/NAuBHDuB6AfBmP4F82tQbQcAI0iDgDbUVOSc79PvddW/zeLv03fnvj8plbqAFDhOIKbfujjH1EXGsEQfIsJ1q6dReLzjOxG+v8QDCK6FNp00RWjagy+0nF/6qBtKeyMCdlLJrUX5AnnAhwIDAQAB");
	}

}
