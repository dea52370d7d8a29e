public class SaveData {

	public byte version;
    public int pageIndex;
    public String name;
    public int score;
    public byte levelA;

    public byte levelB;
    public byte levelC;
    public byte isVip;
    public byte levelD;
    /**
     * The unit's gender, which is also its portrait variant.
     */
    public byte flags;

    /**
     * Array lengths are fixed when the object is created.
     */
    public byte[] header = new byte[6];
    public byte[] inventory = new byte[19];
    public byte[] extras = new byte[33];
}
