/**
 * Plain holder for one unit's record fields, with fixed-size byte arrays for six stats, nineteen
 * skills and thirty-three perks.
 */
public class SaveData {

	public byte level;
    public int id;
    public String name;
    public int score;
    public byte race;

    public byte country;
    public byte profession;
    public byte isVip;
    public byte levelD;
    /**
     * Also the unit's portrait variant.
     */
    public byte gender;

    public byte[] stats = new byte[6];
    public byte[] skills = new byte[19];
    public byte[] perks = new byte[33];
}
