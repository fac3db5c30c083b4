/*
 * Lists the recognised chip variants; each constant carries a display name, a public high-speed
 * flag and an integer feature code.
 */
package chip;

public enum ChipType {
    CHIP_CH341(false, 0, "CH340/CH341"),
    CHIP_CH342F(false, 0, "CH342F"),
    CHIP_CH342K(false, 0, "CH342K"),
    CHIP_CH342GJ(false, 0, "CH342GJ"),
    CHIP_CH343GP(false, 0, "CH343GP"),
    CHIP_CH343G_AUTOBAUD(false, 0, "CH343G_AUTOBAUD"),
    CHIP_CH343K(false, 0, "CH343K"),
    CHIP_CH343J(false, 0, "CH343J"),

    CHIP_CH344L(true, 0xc, "CH344L"),
    CHIP_CH344Q(true, 0x10, "CH344Q"),

    CHIP_CH347T(false, 0, "CH347T"),

    CHIP_CH9101U(true, 7, "CH9101U"),
    CHIP_CH9101H(true, 7, "CH9101H"),
    CHIP_CH9101UH(true, 7, "CH9101UH"),
    CHIP_CH9101RY(true, 4, "CH9101RY"),
    CHIP_CH9101N(false, 6, "CH9101N"),

    CHIP_CH9102F(true, 5, "CH9102F"),
    CHIP_CH9102X(true, 7, "CH9102X"),

    CHIP_CH9103M(true, 0xc, "CH9103M"),
    CHIP_CH9104L(true, 0x18, "CH9104L"),


    CHIP_CH9143(false, 0, "CH9143"),
    ;

    /**
     * Returned by getChipName; CHIP_CH341 uses one label that covers both CH340 and CH341.
     */
    String chipName;
    public boolean highSpeed;
    /**
     * Set only through the constructor; the shown constants use values from 0 up to 0x18.
     */
    int featureCode;

    ChipType(boolean highSpeed, int featureCode, String chipName) {
        this.chipName = chipName;
        this.highSpeed = highSpeed;
        this.featureCode = featureCode;
    }

    public String getChipName() {
        return chipName;
    }
}
