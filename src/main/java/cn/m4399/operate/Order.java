/*
 * Value object for one recharge. money and mark are fixed by the constructor, while commodity,
 * support excess and passthrough are optional fluent setters that default to empty or false.
 * PayController.pay sends all five as request parameters.
 */
package cn.m4399.operate;

/**
 * What the game fills for one recharge: the money in yuan, its own mark for the order (its order
 * number), the commodity's name, whether the user may pay more than the money (support excess) and
 * a passthrough string the server hands back to the game's server unchanged.
 */
public class Order {
    private final int money;
    private final String mark;
    /**
     * The empty defaults mean pay sends an empty string, not null, for optional fields left unset.
     */
    private String commodity = "";
    private boolean supportExcess;
    private String passthrough = "";

    /**
     * money is a whole number of yuan, so 6 means six yuan and fractional amounts cannot be given.
     */
    public Order(int money, String mark) {
        this.money = money;
        this.mark = mark;
    }

    public int money() {
        return money;
    }

    public String mark() {
        return mark;
    }

    public String commodity() {
        return commodity;
    }

    public Order commodity(String commodity) {
        this.commodity = commodity;
        return this;
    }

    public boolean supportExcess() {
        return supportExcess;
    }

    public Order supportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
        return this;
    }

    public String passthrough() {
        return passthrough;
    }

    public Order passthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }
}
