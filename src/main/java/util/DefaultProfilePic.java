/*
 * Maps a role number from 0 to 5 to its profile drawable resource id, and returns 0 for any other
 * role.
 */
package util;

import com.bradaren.funa.R;

public class DefaultProfilePic {
	public static int getPic(int role){
		int res = 0;
		switch(role){
			case 0: res = R.drawable.ic_default_profile;break;
			case 1: res = R.drawable.ic_roles_father;break;
			case 2: res = R.drawable.ic_roles_mother;break;
			case 3: res = R.drawable.ic_roles_son;break;
			case 4: res = R.drawable.ic_roles_daughter;break;
			case 5: res = R.drawable.ic_roles_other;break;
		}
		
		return res;
	}
}
