package standin;

import com.example.demo.fpdemo;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the fingerprint algorithm of the vendor's native library libCalbeRex (fpdemo's
 * native methods).
 */
@Implements(fpdemo.class)
public class ShadowFpdemo {
}
