package jp.obririx.swfc;

public final class Manifest
{
    public static final class permission
    {
        /**
         * Permission name built from the package jp.obririx.swfc, used for cloud-to-device message
         * delivery.
         */
        public static final String C2D_MESSAGE = "jp.obririx.swfc.permission.C2D_MESSAGE";
    }
}
