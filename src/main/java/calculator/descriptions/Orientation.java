package calculator.descriptions;

/**Ориентация разворота на печатном листе.*/
public enum Orientation {
	HORIZONTAL, VERTICAL
}
