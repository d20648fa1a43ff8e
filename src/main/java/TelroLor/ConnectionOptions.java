package TelroLor;

// The ways a module can be reached through QIS, by the prefix QIS gives its name (e.g. TCP::QTL1999-02-001)
public enum ConnectionOptions {
	USB("USB"),
	TCP("TCP"),
	REST("REST");

	private String code;

	ConnectionOptions(String code) {
		this.code = code;
	}

	public String getCode() { return code; }

	public static ConnectionOptions getByCode(String code) {
		for (ConnectionOptions co : ConnectionOptions.values()) {
			if (co.code.equalsIgnoreCase(code)) {
				return co;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return code;
	}
}
