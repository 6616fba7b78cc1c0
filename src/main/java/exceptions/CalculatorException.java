package exceptions;

/**
 * Ошибка расчёта или ввода заказа; сообщение показывается пользователю.
 */
public class CalculatorException extends Exception {

	public CalculatorException(String message) {
		super(message);
	}
}
