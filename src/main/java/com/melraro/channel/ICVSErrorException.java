/*
 * IOException carrying a mapped channel error code. connect throws it when the connection status
 * is negative.
 */
package com.melraro.channel;

import java.io.IOException;

public class ICVSErrorException extends IOException {
    public final int errCode;
    public ICVSErrorException(int errCode){
        super();
        this.errCode = errCode;
    }
}
