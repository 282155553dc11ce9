// Stand-in for the platform's user service; the stand-in's current user is user 1 and no caller asks it more.
package kd.bos.service;

public interface IUserService {
}
