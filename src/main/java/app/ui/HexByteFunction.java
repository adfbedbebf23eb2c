/*
 * Function1 that turns one Byte into a two-character lowercase hex string.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

/**
 * Every kind does the same thing: it turns a Byte into lowercase hex of its unsigned value and
 * passes the result through padStart to two digits.
 */
public final class HexByteFunction implements Function1 {
    public final int kind;

    public HexByteFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0:
                // obj must be a Byte. Any other type throws ClassCastException, and null throws
                // NullPointerException on unboxing.
                byte byteValue = (Byte) obj;
                // Masking with 0xff reads the byte as unsigned, so -1 becomes 255 and prints as
                // "ff" rather than "-1".
                String num = Integer.toString(byteValue & 0xff, 16);
                Intrinsics.checkNotNullExpressionValue(num, "toString(...)");
                // padStart adds a leading zero to one-digit values, so 10 gives "a" and becomes
                // "0a". The masked value is at most 255, so it never needs more than two digits.
                return kotlin.text.StringsKt.padStart(num, 2, '0');
            case 1:
                byte byteValue2 = (Byte) obj;
                String num2 = Integer.toString(byteValue2 & 0xff, 16);
                Intrinsics.checkNotNullExpressionValue(num2, "toString(...)");
                return kotlin.text.StringsKt.padStart(num2, 2, '0');
            case 2:
                byte byteValue3 = (Byte) obj;
                String num3 = Integer.toString(byteValue3 & 0xff, 16);
                Intrinsics.checkNotNullExpressionValue(num3, "toString(...)");
                return kotlin.text.StringsKt.padStart(num3, 2, '0');
            case 3:
                byte byteValue4 = (Byte) obj;
                String num4 = Integer.toString(byteValue4 & 0xff, 16);
                Intrinsics.checkNotNullExpressionValue(num4, "toString(...)");
                return kotlin.text.StringsKt.padStart(num4, 2, '0');
            default:
                byte byteValue5 = (Byte) obj;
                String num5 = Integer.toString(byteValue5 & 0xff, 16);
                Intrinsics.checkNotNullExpressionValue(num5, "toString(...)");
                return kotlin.text.StringsKt.padStart(num5, 2, '0');
        }
    }
}
