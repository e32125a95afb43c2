package seltevo.billing.server.voiceip.bean;

import seltevo.billing.server.call.bean.Login;

/**
 * Логин.
 */
public class VoiceIpLogin extends Login {
	/**
	 * Тарификация не производится.
	 */
	public final static int TM_NO_TARIFICATION = 0;
	/**
	 * Тарификация по вх. номеру.
	 */
	public final static int TM_BY_CALLING_ID = 1;
	/**
	 * Тарификация по вых. номеру.
	 */
	public final static int TM_BY_CALLED_ID = 2;


	/**
	 * Производить перерасчеты на все сессии.
	 */
	public final static int RECALC_ANY_SESSION = 0;
	/**
	 * Не производить перерасчеты.
	 */
	public final static int RECALC_NEVER= 1;

	/**
	 * Использовать фильтр по разновидности ошибки при авторизации
	 */
	public final static int DC_FILTER_USE = 0;
	/**
	 * Не использовать фильтр по разновидности ошибки при авторизации
	 */
	public final static int DC_FILTER_NOT_USE = 1;

	// режимы тарификации входящих и исходящих сессий
	private int incomingTariffMode = TM_BY_CALLING_ID;
	/**
	 * Defaults for a new login: incoming calls are tariffed by calling number, outgoing calls by
	 * called number, recalculation covers any session, the filter by error kind is on, the
	 * password is checked, and the account is ignored.
	 */
	private int outgoingTariffMode = TM_BY_CALLED_ID;
	private int balanceRecalcMode = RECALC_ANY_SESSION;
	private int useDcFilterMode = DC_FILTER_USE;

	private int type;

	private boolean authCheckPassword = true;
	private boolean ignoreAccount = true;

	public boolean isIgnoreAccount() {
		return ignoreAccount;
	}

	public void setIgnoreAccount(boolean ignoreAccount) {
		this.ignoreAccount = ignoreAccount;
	}

	public int getType() {
    	return type;
    }

    public void setType(int type) {
    	this.type = type;
    }

	/**
	 * Вернёт режим тарификации входящих сессий
	 * @return DialType в зависимости от setInTariffType(int);
	 */
	public int getInTariffType() {
		return incomingTariffMode;
	}

	/**
	 * Установит режим тарификации входящих сессий
	 * @param dialType может принимать значения TM_BY_CALLED_ID или TM_BY_CALLING_ID
	 */
	public void setInTariffType(int dialType) {
		this.incomingTariffMode = dialType;
	}

	/**
	 * Вернёт режим тарификации исходящих сессий
	 * @return DialType в зависимости от setOutTariffType(int);
	 */
	public int getOutTariffType() {
		return outgoingTariffMode;
	}

	/**
	 * Установит режим тарификации исходящих сессий
	 * @param dialType может принимать значения TM_BY_CALLED_ID или TM_BY_CALLING_ID
	 */
	public void setOutTariffType(int dialType) {
		this.outgoingTariffMode = dialType;
	}

	/**
	 * Установит режим перерасчета для логина
	 * @param recalcMode RECALC_ANY_SESSION или RECALC_NEVER
	 */
	public void setBalanceRecalcMode(int recalcMode) {
		this.balanceRecalcMode = recalcMode;
	}

	/**
	 * Вернёт режим перерасчета для логина
	 * @return RECALC_ANY_SESSION или RECALC_NEVER
	 */
	public int getBalanceRecalcMode() {
		return balanceRecalcMode;
	}

	/**
	 * Вернёт режим фильтрации по разновидности ошибки при авторизации для логина
	 * @return DC_FILTER_USE или DC_FILTER_NOT_USE
	 */
	public int getUseDcFilterMode() {
		return useDcFilterMode;
	}

	/**
	 * Установит режим фильтрации по разновидности ошибки при авторизации для логина
	 * @param useDcFilterMode DC_FILTER_USE или DC_FILTER_NOT_USE
	 */
	public void setUseDcFilterMode(int useDcFilterMode) {
		this.useDcFilterMode = useDcFilterMode;
	}

	/**
	 * Вернёт знание о том проверять ли для входящих сессий на этом логине реальность пароля
	 * @return авторизация с проверкой пароля
	 */
	public boolean isAuthCheckPassword() {
		return authCheckPassword;
	}

	/**
	 * Установит знание о том проверять ли для входящих сессий на этом логине реальность пароля
	 */
	public void setAuthCheckPassword(boolean passwordCheck) {
		this.authCheckPassword = passwordCheck;
	}

    /**
     * Импортирует настройки из типа логина.
     */
    public void importTypeOptions(LoginType type) {
        setAuthCheckPassword(type.isCheckPassword());
        setBalanceRecalcMode(type.getBalanceRecalcMode());
        // A type value of 1 becomes DC_FILTER_USE, which is 0. Any other value becomes
        // DC_FILTER_NOT_USE, which is 1. The numbers are therefore not copied unchanged.
        setUseDcFilterMode(type.getUseDcFilterMode() == 1 ? DC_FILTER_USE : DC_FILTER_NOT_USE);
        setOutTariffType(type.getOutgoingTariffMode());
        setInTariffType(type.getIncomingTariffMode());
        setIgnoreAccount(type.isIgnoreAccount());
    }
}
