/*
 * 功能：DES与AES密文间的转换
 * */
public class AesAndDesTool {
	/**
	 * Decrypts the AES text to plaintext with a new Aes_plus_C, then re-encrypts that plaintext
	 * with Hex.encrypt, printing and returning the result.
	 */
	public static String AesToDes(String aesStr){
		System.out.println("The result from AES to DES is:\n");
		String  realStr;

		Aes_plus_C aes = new Aes_plus_C();
		realStr = aes.aesDecrypt(aesStr);
		String desEncrypt = Hex.encrypt(realStr);
		System.out.println(desEncrypt);
		return desEncrypt;
	}
		
	/**
	 * Reverse path: Hex.desDecrypt recovers the plaintext, then a new Aes_plus_C encrypts it.
	 */
	public static String DesToAes(String desStr){
		System.out.println("The result from DES to AES is:\n");
		String aesEncryptStr ,realStr;
		realStr = Hex.desDecrypt(desStr);
        Aes_plus_C aes = new Aes_plus_C();
       aesEncryptStr = aes.aesEncrypt(realStr);
       System.out.println(aesEncryptStr);
       return aesEncryptStr;
}
   
	public static void main(String args[]){
		String  EncryptStr ;
		// With fewer than two arguments, this or the next read throws
		// ArrayIndexOutOfBoundsException.
		EncryptStr = args[0];
		// 目标格式："DES" 或 "AES"
		String toFlag;
		toFlag= args[1];
		// The flag names the target format and matches case-insensitively, so "des" converts AES
		// to DES; any other flag does nothing.
		if("DES".equalsIgnoreCase(toFlag)){
			AesToDes(EncryptStr);
		}else if("AES".equalsIgnoreCase(toFlag)){
			DesToAes(EncryptStr);
		}	
		}
}
