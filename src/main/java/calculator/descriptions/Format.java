package calculator.descriptions;

/**Отвечает за размеры листа бумаги, печатаемого на станке и операциях.
 * Умеет сравнивать, трансформировать, отвечает за всё связанное с форматом.*/
public class Format implements Cloneable{
		public int height, width;
		public Format(int height, int width) {
			this.height = height;
			this.width = width;
		}
		/**
		 * Формат, парсящийся из String по шаблону: "ВЫСОТАxШИРИНА".
		 */
		public Format(String format){
			// Splits only on a lowercase Latin "x" with no inner spaces. "210x297" parses, while
			// "210 x 297" or "210X297" throws NumberFormatException, and anything after a second
			// "x" is ignored.
			String[] sides = format.trim().split("x");
			height = Integer.parseInt(sides[0]);
			width = Integer.parseInt(sides[1]);
		}
		/**
		 * 
		 * @param format Длины height и width.
		 * @throws Exception Если длина массива не равна 2.
		 */
		public Format(int[] format) throws Exception{
			if(format.length == 2){
				height = format[0];
				width = format[1];
			}
			else
				throw new Exception("input format has length not equal 2");
		}
		@Override
		public String toString(){
			return height + "x" + width;
		}
		public Format clone(){
			return new Format(height, width);
		}
		/**
		 * Инвертирует формат 123 x 456 -> 456 x 123
		 */
		public void swap(){
			int temp = height;
			height = width;
			width = temp;
		}
		/**
		 * Является ли текущий формат равным данному (с учётом поворота).
		 */
		public boolean equals(Format f){
			// This overloads rather than overrides Object.equals, so collections still compare by
			// identity. Rotation counts as equal: 210x297 equals 297x210.
			if((this.height == f.height && this.width == f.width) || (this.height == f.width && this.width == f.height))
				return true;
			else
				return false;
		}
		
		/**Проверяет, поместится ли данный формат в переданный.
		 * Переданный формат может быть больше данного или равным ему.*/
		public boolean isMatching(Format mainFormat){
			// Compares long side with long side and short side with short side, so rotation is
			// allowed: 200x300 fits 320x450, but 100x500 does not.
			if(Math.max(this.height, this.width) <= Math.max(mainFormat.height, mainFormat.width) &&
					Math.min(this.height, this.width) <= Math.min(mainFormat.height, mainFormat.width))
				return true;
			else
				return false;
		}
		
		/**
		 * @return Массив {height, width}.
		 */
		public int[] asArray(){
			int[] ans = new int[2];
			ans[0] = height;
			ans[1] = width;
			return ans;
		}
	}
