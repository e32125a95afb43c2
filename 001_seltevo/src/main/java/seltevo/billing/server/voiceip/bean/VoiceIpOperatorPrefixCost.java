package seltevo.billing.server.voiceip.bean;

/**
 * Plain holder for one row that links a contract (cid, contractTitle) to a number prefix, its
 * destination (destId, destTitle) and the cost set for it. It does no checks, so any field may be
 * left at its default: 0, 0f or null.
 */
public class VoiceIpOperatorPrefixCost
{
	private int cid;
	private String contractTitle;
	private String prefix;
	private int destId;
	private String destTitle;
	/**
	 * Held as float, unlike the BigDecimal session costs in VoiceIpReportUtils.
	 */
	private float cost;
	/**
	 * @return Returns the cid.
	 */
	public final int getCid() {
		return cid;
	}
	/**
	 * @param cid The cid to set.
	 */
	public final void setCid(int cid) {
		this.cid = cid;
	}
	/**
	 * @return Returns the contractTitle.
	 */
	public final String getContractTitle() {
		return contractTitle;
	}
	/**
	 * @param contractTitle The contractTitle to set.
	 */
	public final void setContractTitle(String contractTitle) {
		this.contractTitle = contractTitle;
	}
	/**
	 * @return Returns the cost.
	 */
	public final float getCost() {
		return cost;
	}
	/**
	 * @param cost The cost to set.
	 */
	public final void setCost(float cost) {
		this.cost = cost;
	}
	/**
	 * @return Returns the destId.
	 */
	public final int getDestId() {
		return destId;
	}
	/**
	 * @param destId The destId to set.
	 */
	public final void setDestId(int destId) {
		this.destId = destId;
	}
	/**
	 * @return Returns the destTitle.
	 */
	public final String getDestTitle() {
		return destTitle;
	}
	/**
	 * @param destTitle The destTitle to set.
	 */
	public final void setDestTitle(String destTitle) {
		this.destTitle = destTitle;
	}
	/**
	 * @return Returns the prefix.
	 */
	public final String getPrefix() {
		return prefix;
	}
	/**
	 * @param prefix The prefix to set.
	 */
	public final void setPrefix(String prefix) {
		this.prefix = prefix;
	}
}
