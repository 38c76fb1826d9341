/*
 * Holds one comment's author name, date, star rating and text, as returned by DB.getAllComments
 * and shown by CommentsActivity.
 */
package md.taxi.chisinau;

public class Comment {	
		public String nume, data, comment;
		public int rating;
		
		public Comment (String nume, String data, int rating, String comment){
			this.nume=nume; this.data=data; this.rating=rating; this.comment=comment;
		}

		public String getName() {
			return nume;
		}
		
		public String getDate() {
			return data;
		}		
		
		public int getRating() {
			return rating;
		}

		public String getComment() {
			return comment;
		}

	}
