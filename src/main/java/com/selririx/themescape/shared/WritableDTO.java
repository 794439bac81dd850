package com.selririx.themescape.shared;

//marker interface
public interface WritableDTO extends DTO {
}
