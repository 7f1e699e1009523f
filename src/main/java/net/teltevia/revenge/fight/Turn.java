package net.teltevia.revenge.fight;

/**
 * One row of the fight replay. A row with an empty attacker name is a turn header whose text is
 * in turn; on an attack row turn is "att" or "def" (whose side attacked). dmg 0 means no damage,
 * special is "CRIT", "MISS" or "".
 */
public class Turn {
    private Integer id;
    private String turn;
    private String att_name;
    private String def_name;
    private String skill;
    private Float dmg;
    private String special;

    public Turn() {
        this("");
    }

    /**
     * Builds a header row showing the given text.
     */
    public Turn(String turn) {
        this.id = 0;
        this.turn = turn;
        this.att_name = "";
        this.def_name = "";
        this.skill = "";
        this.dmg = 0f;
        this.special = "";
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTurn() {
        return turn;
    }

    public void setTurn(String turn) {
        this.turn = turn;
    }

    public String getAttName() {
        return att_name;
    }

    public void setAttName(String attName) {
        this.att_name = attName;
    }

    public String getDefName() {
        return def_name;
    }

    public void setDefName(String defName) {
        this.def_name = defName;
    }

    public String getSkill() {
        return skill;
    }

    public void setSkill(String skill) {
        this.skill = skill;
    }

    public Float getDmg() {
        return dmg;
    }

    public void setDmg(Float dmg) {
        this.dmg = dmg;
    }

    public String getSpecial() {
        return special;
    }

    public void setSpecial(String special) {
        this.special = special;
    }
}
