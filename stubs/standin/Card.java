package standin;

/**
 * Stand-in for a card that the host puts into the stand-in terminal (see Terminal). The terminal
 * reads every answer about the card from these values.
 */
public class Card {
	final String pan;
	final String expiry;
	final String seq;
	final String name;
	final String track2;
	final String track3;
	final String pin;
	final boolean ic;

	/**
	 * @param expiry YYMM
	 * @param seq    card sequence number, digits
	 * @param track2 digits with '=' as separator
	 * @param pin    the holder's PIN, "" when the holder enters none
	 * @param ic     a chip card (PBOC and second authorisation need one)
	 */
	public Card(String pan, String expiry, String seq, String name, String track2, String track3,
			String pin, boolean ic) {
		this.pan = pan;
		this.expiry = expiry;
		this.seq = seq;
		this.name = name;
		this.track2 = track2;
		this.track3 = track3;
		this.pin = pin;
		this.ic = ic;
	}
}
