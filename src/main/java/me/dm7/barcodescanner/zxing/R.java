package me.dm7.barcodescanner.zxing;

public final class R {
    private R() {}

    public static final class attr {
        public static final int borderAlpha = 0x7f03003f;
        public static final int borderColor = 0x7f030040;
        public static final int borderLength = 0x7f030041;
        public static final int borderWidth = 0x7f030042;
        public static final int cornerRadius = 0x7f0300ac;
        public static final int finderOffset = 0x7f0300e4;
        public static final int laserColor = 0x7f030123;
        public static final int laserEnabled = 0x7f030124;
        public static final int maskColor = 0x7f030178;
        public static final int roundedCorner = 0x7f0301a6;
        public static final int shouldScaleToFill = 0x7f0301b1;
        public static final int squaredFinder = 0x7f0301c1;

        private attr() {}
    }


    public static final class color {
        public static final int viewfinder_border = 0x7f050098;
        public static final int viewfinder_laser = 0x7f050099;
        public static final int viewfinder_mask = 0x7f05009a;

        private color() {}
    }


    public static final class integer {
        public static final int viewfinder_border_length = 0x7f090010;
        public static final int viewfinder_border_width = 0x7f090011;

        private integer() {}
    }


    public static final class styleable {
        public static final int BarcodeScannerView_borderAlpha = 0x00000000;
        public static final int BarcodeScannerView_borderColor = 0x00000001;
        public static final int BarcodeScannerView_borderLength = 0x00000002;
        public static final int BarcodeScannerView_borderWidth = 0x00000003;
        public static final int BarcodeScannerView_cornerRadius = 0x00000004;
        public static final int BarcodeScannerView_finderOffset = 0x00000005;
        public static final int BarcodeScannerView_laserColor = 0x00000006;
        public static final int BarcodeScannerView_laserEnabled = 0x00000007;
        public static final int BarcodeScannerView_maskColor = 0x00000008;
        public static final int BarcodeScannerView_roundedCorner = 0x00000009;
        public static final int BarcodeScannerView_shouldScaleToFill = 0x0000000a;
        public static final int BarcodeScannerView_squaredFinder = 0x0000000b;

        public static final int[] BarcodeScannerView = {
            0x7f03003f, 0x7f030040, 0x7f030041, 0x7f030042,
            0x7f0300ac, 0x7f0300e4, 0x7f030123, 0x7f030124,
            0x7f030178, 0x7f0301a6, 0x7f0301b1, 0x7f0301c1
        };

        private styleable() {}
    }
}
