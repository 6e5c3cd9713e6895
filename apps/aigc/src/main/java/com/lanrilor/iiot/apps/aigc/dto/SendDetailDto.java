/*
 * One outgoing chat message: a role string and its text, held as public fields with no checks.
 */
package com.lanrilor.iiot.apps.aigc.dto;

public class SendDetailDto {
  public String role;
  public String content;

  public SendDetailDto( ) {

  }

  public SendDetailDto(String role, String content) {
    this.role = role;
    this.content = content;
  }
}
