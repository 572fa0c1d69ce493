package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Stand-in for ksoap2's HttpTransportSE: posts a SOAP 1.1 envelope over HttpURLConnection and reads the reply. */
public class HttpTransportSE {
    private static final int TIMEOUT = 20000;

    public boolean debug;
    public String requestDump;
    public String responseDump;
    private final String mUrl;

    public HttpTransportSE(String url) {
        mUrl = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = envelope.toBytes();
        if (debug) requestDump = new String(request, StandardCharsets.UTF_8);
        HttpURLConnection c = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            c.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            c.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(request);
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) reply.write(buf, 0, n);
                in.close();
            }
            if (debug) responseDump = reply.toString("UTF-8");
            // a SOAP 1.1 fault comes with status 500
            if (code != 200 && code != 500) throw new IOException("HTTP request failed, HTTP status: " + code);
            envelope.parse(new ByteArrayInputStream(reply.toByteArray()));
        } finally {
            c.disconnect();
        }
    }
}
