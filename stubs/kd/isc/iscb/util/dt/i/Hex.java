// Stand-in for the platform's hex encoder.
package kd.isc.iscb.util.dt.i;

public class Hex {

    public static String encode(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
